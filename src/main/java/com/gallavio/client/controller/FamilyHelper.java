/*
 * Keeps the device's family data in step with the server and hands it to callers as FamilyModel
 * snapshots. Server calls go through one lazily built SapiHandler on the family, family/invite and
 * family/user endpoints, and transport errors are mapped the same way each time:
 * NotSupportedCallException to CallNotSupported, IOException to NoConnection and JSONException to
 * Unknown. JSON replies are parsed by familyFromJson into members and pending invites, then
 * written into the FamilyPlugin from the controller's content store. Reads such as
 * getCurrentFamily rebuild a model from that plugin's stored rows and metadata. Local changes post
 * a FamilyModelChangeBusMessage with old and new models, and member pictures are downloaded in the
 * background into a cache directory.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.client.source.family.FamilyModel.FamilyInfo;
import com.gallavio.client.source.family.FamilyModel.FamilyInvite;
import com.gallavio.client.source.family.FamilyModel.FamilyMember;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.source.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.FamilyException;
import com.gallavio.sapisync.SapiErrorResponse;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.ProfilePictureSapiManager;
import com.gallavio.sapisync.sapi.ProfilePictureService;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.DisposableUtils;
import com.gallavio.util.LocalFile;
import com.gallavio.util.bus.EventBus;

import app.db.RefreshablePluginConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Shared helper: getInstance builds one instance from Controller.getInstance() on the first call,
 * and the protected constructor lets subclasses pass another controller.
 */
public class FamilyHelper {

    /**
     * Supplies the configuration for the SAPI handler and the user id, and the core services used
     * for localized strings and error messages.
     */
    private Controller controller;

    /**
     * Picture client built in the constructor over the same handler as the queries; only
     * fetchMemberPicture uses it.
     */
    private ProfilePictureService familyApi;

    /**
     * Filled by the constructor through getSapiHandler, so familyApi and every query method share
     * one handler.
     */
    private SapiHandler sapiHandler;

    /**
     * Set on the first getInstance call and returned on every later one.
     */
    private static FamilyHelper instance;

    /**
     * Family id and user id are read outside the try, so a failure there propagates; the other
     * columns are read inside it, so a failure is logged and the member keeps only the fields set
     * before that point.
     */
    protected static FamilyMember memberFromTuple( StorageRecord tuple) {
        String userId = tuple.getString(tuple.getColumnIndex("member_user_id"));
        Long familyId = tuple.getLong(tuple.getColumnIndex("member_family_id"));
        FamilyMember member = new FamilyMember(familyId, userId);
        try {
            member.setEmail(tuple.getString(tuple.getColumnIndex("member_email_sddress")));
            member.setFirstName(tuple.getString(tuple.getColumnIndex("member_firstname")));
            member.setLastName(tuple.getString(tuple.getColumnIndex("member_lastname")));
            member.setPhoneNumber(tuple.getString(tuple.getColumnIndex("member_phone_number")));
            // Only the stored value 1 reads as owner; saveMemberToTuple writes 1 or 0.
            member.setOwner(tuple.getLong(tuple.getColumnIndex("member_is_owner")) == 1L);
        } catch (Exception ex) {
            AppLogger.error("FamilyHelper", "error creating family member from tuple", ex);
        }
        return member;
    }

    /**
     * Returns the member's display name, or null for a null row.
     */
    public static String getMemberDisplayName(StorageRecord tuple) {
        if(tuple == null) {
            return null;
        } else {
            // Goes through memberFromTuple so the name follows the same column mapping as every
            // other member read.
            FamilyMember familyMember = memberFromTuple(tuple);
            return familyMember.getDisplayName();
        }
    }


    /**
     * Creates the picture directory if needed, then returns directory + separator + userId, or
     * null when that path is not a direct child of the directory or when the path check throws
     * IOException. For example, userId "u1" gives dir/u1, while "../x" or "a/b" gives null.
     */
    public static String getProfilePicturePath(String userId) {
        LocalFile cacheDirectory = new LocalFile(getProfilePicturesDirectory());
        try {
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
            String picturePath = getProfilePicturesDirectory() + LocalFile.getSeparator() + userId;
            // Keeps each picture file directly inside the cache directory, one file per member id.
            if (!isDirectChild(getProfilePicturesDirectory(), picturePath)) {
                AppLogger.error("FamilyHelper", "invalid family member id for profile picture path, returning null");
                return null;
            }
            return picturePath;
        } catch (IOException ex) {
            AppLogger.error("FamilyHelper", "unable to get family profile picture path, returning null", ex);
            return null;
        }
    }

    /**
     * Compares canonical forms, so ".." segments and symbolic links are resolved before the
     * target's parent is checked. Example: base /d with path /d/u1 has parent /d and returns true;
     * /d/../u1 becomes /u1 with parent / and returns false.
     */
    private static boolean isDirectChild(String directory, String path) throws IOException {
        File base = new File(directory).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    /**
     * controller must be assigned first because getSapiHandler reads
     * controller.getConfiguration(). While the field is still null, that call builds the handler,
     * so the assignment stores the same object that familyApi then wraps.
     */
    protected FamilyHelper(Controller aController) {
        controller = aController;
        this.sapiHandler = getSapiHandler();
        this.familyApi = new ProfilePictureSapiManager(this.sapiHandler);
    }

    /**
     * Builds {"data":{"family":{"name":"CloudFamily"}}}, so every family created here gets the
     * same fixed name.
     */
    private JSONObject createFamilyRequestBody() throws JSONException {
        JSONObject dataJsonObject = new JSONObject();
        JSONObject familyBody = new JSONObject();
        JSONObject data = new JSONObject();

        // The cast selects the Object overload of put.
        familyBody.put("name", (Object) "CloudFamily");
        data.put("family", familyBody);
        dataJsonObject.put("data", data);

        return dataJsonObject;

    }

    /**
     * Id -1 marks "no family", the same fallback getFamilyInfo returns; the member and invite
     * lists are empty.
     */
    private FamilyModel emptyFamily() {
        FamilyModel familyModel = new FamilyModel(new FamilyInfo(-1L, ""), new Vector<>(), new Vector<>());
        return familyModel;
    }

    /**
     * Read from local metadata rather than the server, so it is -1 when no family is stored; the
     * remove-member body and the invite replies use it.
     */
    private long getFamilyIdValue() {
        return getFamilyInfo().getId();
    }

    /**
     * Return the directory where client should write family member profile images
     */
    public static String getProfilePicturesDirectory() {
        // Cache directory is a sub-directory of the application directory
        return new StringBuffer(PlatformLocator.getVersion()).append(LocalFile.getSeparator()).append(".familyProfilePictures").toString();
    }

    public static FamilyHelper getInstance() {
        if(instance == null) {
            instance = new FamilyHelper(Controller.getInstance());
        }
        return instance;
    }

    /**
     * The family is captured before the plugin update, and getCurrentFamily is read again
     * afterwards from storage, so the bus message carries both the before and the after state.
     */
    public void updateInvites(Vector<FamilyInvite> invites) {
        FamilyModel oldFamily = getCurrentFamily();
        getFamilyModel().updateInvites(invites);
        FamilyModelChangeBusMessage message = new FamilyModelChangeBusMessage(oldFamily, getCurrentFamily());
        EventBus.getInstance().post(message);
    }

    /**
     * If the server call throws, local data is left unchanged. On success the plugin is reset, and
     * exitFamilyOnServer has already reset it once.
     */
    public void leaveFamily() throws SapiException {
        exitFamilyOnServer();
        getFamilyModel().reset();
    }


    public boolean hasFamily(){
        FamilyPlugin plugin = getFamilyModel();
        // False when the content store has no family plugin; otherwise true when the plugin's view
        // factory is not empty, regardless of the stored family id.
        return plugin != null ? !plugin.getViewFactory().isEmpty() : false;
    }

    /**
     * The invites the logged user has sent to join his family
     */
    public Vector<FamilyInvite> getInvites() {
        // Read from the plugin's item selection, not from the server.
        return  getFamilyModel().getItemSelection().getInvites();
    }

    public Vector<FamilyMember> getMembers() {
        // Reads the view factory's table on every call; a read failure yields whatever
        // readMembersFromTable collected, possibly an empty vector.
        return readMembersFromTable(getFamilyModel().getViewFactory().getTable());
    }

    /**
     * Reads the family of the logged user from the server, or an empty family
     * if the server returns none
     */
    public FamilyModel fetchFamily() throws SapiException {
        try {
            // Only the first entry of data.families is used; a missing or empty array gives the id
            // -1 empty family. Any JSONException or RuntimeException while walking the reply, such
            // as a missing data object, becomes SapiException.Unknown. Nothing is stored locally
            // here.
            JSONArray families = getSapiHandler().query("family", "get", null, null, null, "POST").getJSONObject("data").optJSONArray("families");
            if (families != null && families.length() > 0) {
                return familyFromJson((JSONObject) families.getValue(0));
            }
            return emptyFamily();
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        } catch (JSONException | RuntimeException e) {
            throw new SapiException.Unknown();
        }
    }

    public FamilyModel getCurrentFamily() {
        // Builds a new model on every call from three separate reads: metadata, the member table
        // and the invite selection.
        return new FamilyModel(getFamilyInfo(), getMembers(), getInvites());
    }

    protected FamilyPlugin getFamilyModel(){
        // Looks the plugin up through Controller.getInstance() rather than the stored controller
        // field; hasFamily and updateFamilyMembers check its result for null.
        return Controller.getInstance()
                .getContentStore()
                .getFamilyPlugin();
    }

    public String getInviteLink() throws SapiException {
        try {
            // The link is the reply's data field read as a string. A RuntimeException here is not
            // mapped to a SapiException, unlike in fetchFamily.
            JSONObject json = getSapiHandler().query("family/invite", "get-link", null, null, null, "GET");
            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FamilyHelper", () -> "response inviting members to family = " + json);
            }
            return json.getString("data");
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", () ->"Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    public String getPendingInviteToken(){
        // The cast requires the stored property to be a String or null.
        return (String) Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
    }

    protected SapiHandler getSapiHandler() {
        // Built on first use from the controller's configuration and a credentials provider
        // created from it; later calls reuse the same handler.
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(controller.getConfiguration(),
                    this.controller.getConfiguration().createCredentialsProvider());
        }
        return sapiHandler;
    }

    /*
     * Gets the item count on the family cloud data source
     */
    public int getFamilyCloudItemCount() {
        try {
            // Counts every row in the plugin's table. An IOException is logged and reported as 0,
            // so 0 means either no items or a failed read.
            return getFamilyModel().getTable().queryAll().getCount();
        } catch (IOException e) {
            AppLogger.error("FamilyHelper",() ->"Error getting the Family Cloud items count", e);

        }
        return 0;
    }

    public boolean isCurrentUserOwner() {
        // Returns the owner flag of the member whose id matches the configured user id, or false
        // when the user is not among the current members.
        return isMemberOwner(controller.getConfiguration().getUserIdDeprecated(), getCurrentFamily().getMembers());

    }


    /**
     * creates a new family on the server
     */
    public FamilyModel saveFamily() throws SapiException {
        try {

            // Posts the fixed-name body to family/save and parses data.family from the reply. The
            // new model is returned to the caller but is not written to the plugin here.
            JSONObject requestJson = this.createFamilyRequestBody();
            JSONObject json = getSapiHandler().query("family", "save", null, null, requestJson,"POST");

            JSONObject dataJsonObject = json.getJSONObject("data");

            JSONObject familyBody = dataJsonObject.getJSONObject("family");
            return familyFromJson(familyBody);
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    public void refreshMemberPictures() {
        // Starts one background download per member in the stored table and returns before any
        // download finishes.
        Vector<FamilyMember> updatedMembers = getMembers();
        for (FamilyMember updatedMember : updatedMembers) {
            downloadMemberPicture(updatedMember.getUserId());
        }
    }

    public void updateFamilyMembers(){
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("FamilyHelper", "Updating family members");
        }
        // Any failure, including a SapiException from fetchFamily, is logged and not rethrown, so
        // removeMember and acceptInvite never see refresh errors.
        try {
            FamilyPlugin familyPlugin = getFamilyModel();
            if(familyPlugin == null){
                return;
            }
            RefreshablePluginConfig familyConfig = familyPlugin.getConfig();
            FamilyModel updatedFamily = this.fetchFamily();

            // When the server id differs from the stored one, for example stored -1 and fetched 42
            // after joining, the plugin is reset before the new data is written.
            boolean isFamilyIdChanged = isFamilyIdChanged(getCurrentFamily(),  updatedFamily);
            if (isFamilyIdChanged){
                getFamilyModel().reset();
            }
            // replaceFamily clears the old rows and posts the change message, with its old model
            // read after any reset above.
            replaceFamily( updatedFamily);

            // Status 155 is set only when the source goes from disabled to enabled; the enabled
            // flag is then set and saved on every run.
            if(!familyConfig.isEnabled()) {
                familyConfig.setSourceStatus(155);
            }
            familyConfig.setEnabled(true);
            familyConfig.save();
            // Reads members from the table just written, so members removed by the server are not
            // downloaded again.
            refreshMemberPictures();

        } catch (Exception e) {
            AppLogger.error("FamilyHelper", "Error updating family members pictures from server",e);
        }
    }

    public static FamilyModel familyFromJson(JSONObject family) throws JSONException {
        // A missing id or name falls back to the opt defaults; absent users or invites arrays give
        // empty lists, and only invites with status P are kept.
        long id = family.optLong("id");
        String name = family.optString("name");
        JSONArray users = family.optJSONArray("users");
        JSONArray invites = family.optJSONArray("invites");

        Vector<FamilyMember> familyMembers = parseMembersFromJson(users,id);

        Vector<FamilyInvite> pendingInvites = getPendingInvitesFromJson(invites, id);

        FamilyInfo info = new FamilyInfo(id,name);
        FamilyModel familyModel = new FamilyModel( info, familyMembers  , pendingInvites);
        return familyModel;

    }

    private void downloadMemberPicture(final String memberUserId){
        // Runs fetchMemberPicture on the RxJava io scheduler. The subscription is not kept, and
        // errors go to DisposableUtils.LOG_ERROR.
        io.reactivex.Completable
                .fromAction(() ->
                        this.fetchMemberPicture(memberUserId)
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(DisposableUtils.EMPTY_ACTION, DisposableUtils.LOG_ERROR);
    }

    private JSONObject inviteRequestBody(Vector<String> notifyEmails) throws JSONException {
        // Produces {"data":{"invites":[...]}}; sendInvites and cancelInvites both use this body.
        JSONObject dataJsonObject = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("invites", buildInvitesArray(notifyEmails));
        dataJsonObject.put("data", data);
        return dataJsonObject;
    }

    private JSONArray buildInvitesArray(Vector<String> notifyEmails) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Each address becomes {"email":...}, and a null entry still adds an empty object, so the
        // array length equals the input size.
        for (String notifyEmail : notifyEmails) {
            JSONObject invite = new JSONObject();
            if(notifyEmail!= null) {
                invite.put("email", (Object) notifyEmail);
            }
            jsonArray.append(invite);
        }

        return jsonArray;
    }

    public void removeMember(String userId) throws SapiException {
        // The refresh runs only if the server call succeeds; errors from the refresh itself are
        // swallowed by updateFamilyMembers.
        removeMemberOnServer(userId);
        updateFamilyMembers();
    }

    private static Vector<FamilyInvite> filterPendingInvites(Vector<FamilyInvite> invites) {
        // Keeps invites whose status is exactly "P", in their original order.
        Vector<FamilyInvite> pendingInvites = new Vector<>();
        for (FamilyInvite invite : invites) {
            if (invite.getStatus().equals("P")) {
                pendingInvites.add(invite);
            }
        }
        return pendingInvites;
    }


    /**
     * leaves the family on the server and resets the local family data
     */
    public void exitFamilyOnServer() throws SapiException {
        try {
            // queryRaw returns raw bytes so the reply can be checked for a SAPI error envelope. An
            // error reply is thrown as its own SapiException and skips the local reset.
            byte[] response = getSapiHandler().queryRaw("family", "exit", null, "POST");
            if(SapiErrorResponse.isErrorResponse(response)) {
                throw SapiErrorResponse.fromBytes(response).toSapiException();
            }
            getFamilyModel().reset();
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Returns the family active on this device or an empty family info
     * if no family on this device
     *
     * @return The family active on this device
     */
    public FamilyInfo getFamilyInfo(){
        Vector<FamilyInfo> families = getFamilyModel().getModelMetadatas().getAllModels();
        // Only the first stored metadata entry counts. With none stored the id is -1, the value
        // getFamilyIdValue and isFamilyIdChanged then work with.
        return families.isEmpty() ? new FamilyInfo(-1L, "") : families.get(0);
    }

    /**
     * Accepts an invitation and on success:
     * - refreshes the family members
     * - sets a preferences flag
     */
    public void acceptInvite(String token) throws SapiException {
        acceptInviteOnServer(token);
        updateFamilyMembers();
        // Runs even when the refresh failed, since updateFamilyMembers swallows its errors.
        PlatformLocator.getRefreshScheduler().onItemToggled(true, 1024);
    }

    public void removeMemberOnServer(String userId) throws SapiException {
        try {
            JSONObject bodyJson = buildRemoveMemberBody(userId);
            JSONObject json = getSapiHandler().query("family/user", "remove", null, null, bodyJson, "POST");
            // An error object in the reply is rethrown as a FamilyException carrying the server's
            // code and message.
            if (SapiErrorResponse.hasError(json)) {
                JSONObject jsonError = json.getJSONObject("error");
                throw new FamilyException(jsonError.getString("code"), jsonError.getString("message"));
            }
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    private static Vector<FamilyMember> parseMembersFromJson(JSONArray usersJson,  long familyId) throws JSONException {
        // Each entry is cast to JSONObject. A missing userid or name field becomes null and owner
        // defaults to false, and every member gets the familyId passed in rather than a value from
        // the entry.
        Vector<FamilyMember> familyMembers = new Vector<>();
        if (usersJson == null || usersJson.length() < 1) {
            return familyMembers;
        }

        for (int i = 0; i < usersJson.length(); i++) {
            JSONObject userObject = (JSONObject) usersJson.getValue(i);
            FamilyMember familyMember = new FamilyMember(familyId, userObject.optString("userid", null));
            familyMember.setFirstName(userObject.optString("firstname", null));
            familyMember.setLastName(userObject.optString("lastname", null));
            familyMember.setPhoneNumber(userObject.optString("phonenumber", null));
            familyMember.setEmail(userObject.optString("emailaddress", null));
            familyMember.setOwner(userObject.optBoolean("owner", false));
            familyMembers.add(familyMember);
        }

        return familyMembers;
    }

    /**
     * Called to remove the family
     */
    public void deleteFamily() throws SapiException {
        // A failed server call throws before the local reset; on success deleteFamilyOnServer has
        // already reset the plugin once.
        deleteFamilyOnServer();
        getFamilyModel().reset();
    }

    private static Vector<FamilyInvite> getPendingInvitesFromJson(JSONArray invitesJson, Long familyId) throws JSONException {
        // familyFromJson and the send and cancel replies all use this path, so each reports only
        // pending invites.
        Vector<FamilyInvite> allInvites = parseInvitesFromJson(invitesJson, familyId);
        return filterPendingInvites(allInvites);
    }

    private JSONObject buildRemoveMemberBody(String userId) throws JSONException {
        // Builds {"data":{"userid":...,"familyid":...}} using the locally stored family id, which
        // is -1 when none is stored.
        JSONObject bodyJson = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("userid", (Object) userId);
        data.put("familyid", getFamilyIdValue());
        bodyJson.put("data", data);
        return bodyJson;
    }

    public void replaceFamily(FamilyModel newFamily) {
        // The old model is captured before clearing. Passing false skips clearFamily's own
        // empty-to-empty message, so listeners get one message carrying both the old and the new
        // family.
        FamilyModel oldFamily = getCurrentFamily();
        this.clearFamily(false);
        getFamilyModel().updateFamilyData(newFamily);
        EventBus.getInstance().post(new FamilyModelChangeBusMessage(oldFamily, newFamily));
    }

    /**
     * cancel the given invitations
     * @return the list of invites that are still pending
     */
    public Vector<FamilyInvite> cancelInvites(Vector<String> canceledEmailAddresses) throws SapiException {
        try {
            JSONObject bodyJson = inviteRequestBody(canceledEmailAddresses);
            // The reply's data.invites lists the invites that remain; they are filtered to status
            // P and tagged with the stored family id.
            JSONObject json = getSapiHandler().query("family/invite", "remove", null, null, bodyJson,"POST");

            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FamilyHelper", "response inviting members to family = " + json);
            }
            return getPendingInvitesFromJson(json.getJSONObject("data").getJSONArray("invites"), getFamilyIdValue());
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    public String getLocalizedString(String resourceId) {
        // Delegates the lookup to the controller's core services.
        return controller.getCoreServices().lookup(resourceId);
    }

    public void clearFamily(boolean updateState)  {
        // Empties the plugin. With updateState true it also posts a message whose old and new
        // models are both FamilyModel.EMPTY, so listeners hear of the clear without getting the
        // previous state.
        getFamilyModel().clearAll();
        if(updateState) {
            EventBus.getInstance().post(new FamilyModelChangeBusMessage(FamilyModel.EMPTY, FamilyModel.EMPTY));
        }
    }

    protected Vector<FamilyMember> readMembersFromTable(Table table){
        // Opens the table, reads every row and maps each one with memberFromTuple. An IOException
        // is logged and the vector built so far is returned, which may be partial or empty.
        Vector<FamilyMember> result = new Vector<>();
        RecordCursor cursor = null;

        try {
            table.open();
            cursor = table.query();
            if(cursor != null && cursor.hasMoreElements()) {
                // Sized to the row count only once rows are known to exist; an empty cursor keeps
                // the initial empty vector.
                result = new Vector<>(cursor.getCount());
                StorageRecord tuple = null;

                while(cursor.hasMoreElements()) {
                    tuple = cursor.nextElement();
                    FamilyMember member = memberFromTuple(tuple);
                    result.add(member);
                }
            }
        } catch(final IOException ioe) {
            AppLogger.error("FamilyHelper", "Failed to retrieve item tuple", ioe);
        }

        finally {
            // Close errors are ignored so they cannot replace the result. The table is closed
            // before the cursor.
            try {
                if (table != null) {
                    table.close();
                }
            } catch (final Exception e) {
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (final Exception e) {
                }
            }
        }
        return result;
    }

    public byte[] fetchMemberPicture(final String memberUserId) {
        try {
            // Returns the bytes only when they are non-empty and saved. An empty reply, a rejected
            // path, a failed write or any exception gives null.
            byte[] profilePicture = familyApi.getFamilyMemberPicture(memberUserId);

            if (profilePicture == null || profilePicture.length == 0) {
                AppLogger.error("FamilyHelper", () -> "Error getting family member picture profile");
                return null;
            } else if (saveMemberPicture(memberUserId, profilePicture)) {
                // The message's old and new models are both read from the current family, so
                // listeners are notified although no stored data changed.
                EventBus.getInstance().post(new FamilyModelChangeBusMessage(getCurrentFamily(), getCurrentFamily()));
                return profilePicture;
            }

        } catch (final Exception e) {
            AppLogger.error("FamilyHelper", () ->"Unable to get family member profile picture from server", e);
        }
        return null;
    }

    public static boolean isMemberOwner(String currentUserId, Vector<FamilyMember> familyMembers) {
        // Stops at the first member with a matching id; returns false for an empty list or when
        // nothing matches.
        for (FamilyMember familyMember : familyMembers) {
            if (currentUserId.equals(familyMember.getUserId())) {
                return familyMember.isOwner();
            }
        }
        return false;
    }

    public static void saveMemberToTuple(StorageRecord tuple, FamilyMember member) {
        // Writes the same columns memberFromTuple reads; the family id comes from getLabelId and
        // the owner flag is stored as 1 or 0.
        tuple.setValue(tuple.getColumnIndex("member_family_id"),member.getLabelId());
        tuple.setValue(tuple.getColumnIndex("member_user_id"), member.getUserId());
        tuple.setValue(tuple.getColumnIndex("member_firstname"), member.getFirstName());
        tuple.setValue(tuple.getColumnIndex("member_lastname"), member.getLastName());
        tuple.setValue(tuple.getColumnIndex("member_phone_number"), member.getPhoneNumber());
        tuple.setValue(tuple.getColumnIndex("member_email_sddress"), member.getEmail());
        tuple.setValue(tuple.getColumnIndex("member_is_owner"), member.isOwner() ? 1L : 0L);
    }

    public void deleteFamilyOnServer() throws SapiException {
        try {
            // Same error handling as exitFamilyOnServer: an error envelope is thrown as its
            // SapiException before the local reset.
            byte[] response = getSapiHandler().queryRaw("family", "delete", null, "POST");

            if(SapiErrorResponse.isErrorResponse(response)) {
                throw SapiErrorResponse.fromBytes(response).toSapiException();
            }
            getFamilyModel().reset();
        } catch(NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    private static Vector<FamilyInvite> parseInvitesFromJson(JSONArray invitesJson, Long familyId) throws JSONException {
        Vector<FamilyInvite> res = new Vector<>();
        // A missing status or email becomes null and a missing expiredate becomes 0. Invites of
        // every status are returned in reply order.
        if (invitesJson != null && invitesJson.length() >= 1) {
            for (int i = 0; i < invitesJson.length(); i++) {
                JSONObject object = (JSONObject) invitesJson.getValue(i);
                String status = object.optString("status", null);
                String email = object.optString("email", null);
                long expDate = object.optLong("expiredate", 0L);
                FamilyInvite familyInvite = new FamilyInvite(email, status, expDate, familyId);
                res.add(familyInvite);
            }
        }
        return res;
    }

    /**
     * send the invitations to join to the specified email addresses
     * @return the list of invites that are still pending
     */
    public Vector<FamilyInvite> sendInvites(Vector<String> notifyEmails) throws SapiException {
        try {
            JSONObject bodyJson = inviteRequestBody(notifyEmails);

            // Same body and reply handling as cancelInvites, but on the send action.
            JSONObject json = getSapiHandler().query("family/invite", "send", null, null, bodyJson, "POST");

            if (AppLogger.isLoggable(2)) {
                AppLogger.debug("FamilyHelper", "response inviting members to family = " + json);
            }
            return getPendingInvitesFromJson(json.getJSONObject("data").getJSONArray("invites"), getFamilyIdValue());
        } catch (NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Takes ownership of the stream: it is closed after the flush, so the caller must not use it
     * again.
     */
    protected void writeToStream(OutputStream os, byte[] data) throws IOException {
        os.write(data);
        os.flush();
        os.close();
    }

    private boolean saveMemberPicture(String memberUserId, byte[] memberPicture) throws IOException {
        try {
            // Creates or overwrites the file named by the member id. Returns false when
            // getProfilePicturePath rejects the id or when opening or writing throws IOException.
            String picturePath = getProfilePicturePath(memberUserId);
            if (picturePath == null) {
                return false;
            }

            LocalFile pictureFileHandle = new LocalFile(picturePath);
            OutputStream os = pictureFileHandle.openOutputStream();
            writeToStream(os, memberPicture);
            return true;
        } catch (IOException ex) {
            AppLogger.error("FamilyHelper", "unable to save family member profile picture");
            return false;
        }
    }

    protected void acceptInviteOnServer(String token) throws  FamilyException, SapiException {
        Vector params = new Vector();
        // The token travels as a token= parameter, not in the request body.
        params.addElement("token=" + token);
        try {
            JSONObject json = getSapiHandler().query("family/invite", "accept", params, null, null,"POST");
            // A null reply is treated as success, as is a reply without an error object; an error
            // object becomes a FamilyException.
            if (json != null && SapiErrorResponse.hasError(json)) {
                JSONObject jsonError = json.getJSONObject("error");
                throw new FamilyException(jsonError.getString("code"), jsonError.getString("message"));
            }
        } catch(NotSupportedCallException e) {
            AppLogger.error("FamilyHelper", "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    public String getLocalizedError(SapiException sapiException, String defaultErrorKey){
        String errorCode = sapiException.getCode();
        // Passes both the default key and the exception's code to getErrorMessage.
        return controller.getCoreServices().getErrorMessage(defaultErrorKey, errorCode);
    }

    public String getJoinErrorMessage(SapiException e) {
        return getLocalizedError(e, "joiningfamily");
    }

    private boolean isFamilyIdChanged(FamilyModel familyModel1, FamilyModel familyModel2) {
        // Compares ids only, so a renamed family or changed member list under the same id does not
        // cause a reset.
        return familyModel1.getInfo().getId() != familyModel2.getInfo().getId();
    }

    public static boolean isCurrentUser(FamilyMember familyMember) {
        String userId = familyMember.getUserId();
        // False for a member without a user id; otherwise compares it with the configured user id.
        return userId != null && userId.equals(Controller.getInstance().getConfiguration().getUserIdDeprecated());
    }
}
