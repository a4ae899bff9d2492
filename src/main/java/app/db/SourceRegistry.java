/*
 * Keeps the app's sync sources, which a SourceProvider creates from integer ids, together with an
 * optional family plugin and folders source. addSource builds and initializes a source, then
 * records it both in an ordered vector and in an id-keyed table; initFamily also writes to that
 * table, under 1024. The listing methods copy or filter the vector, and the sorted ones return an
 * enumeration that yields sources in ascending getPriority order. setController must be called
 * before addSource, initFamily and initSourceManager, because each passes the controller to what
 * it creates. The many one-line lookups delegate to getSourceById, getSyncSourceById,
 * getAllSources or getActiveSources.
 */
package app.db;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.family.FamilyPlugin;
import com.gallavio.client.source.BaseSyncSource;
import com.gallavio.client.source.SourceProvider;
import com.gallavio.client.source.FoldersSource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * maintains sources list and provides some operations on these (i.e. filtering).
 * factory-like is used to create the concrete sources.
 * Also handles the synthetic Family source.
 */
public class SourceRegistry {

    /****************************************************************
     * FIELDS
     ****************************************************************/

    protected FamilyPlugin family;
    private FoldersSource sourceManager;
    private final SourceProvider factory;
    private Controller controller;
    /**
     * This table holds every added source, plus the family plugin once initFamily runs. The
     * sources vector holds only the added BaseSyncSources, in insertion order.
     */
    protected final Hashtable<Integer, SourceContext> sourcesById = new Hashtable<Integer, SourceContext>();
    protected final Vector<BaseSyncSource> sources = new Vector<BaseSyncSource>();

    public SourceRegistry(SourceProvider factory) {
        this.factory = factory;
    }

    /****************************************************************
     * SETTERS
     ****************************************************************/

    public void setController (Controller controller) {
        this.controller = controller;
    }

    public void addSource (int id) {
        // A repeated id appends a second source to sources, while sourcesById keeps only the
        // newest one.
        BaseSyncSource source = factory.createSource(id);
        source.initialize(controller);
        sources.add(source);
        sourcesById.put(id, source);
    }

    /****************************************************************
     * GETTERS
     ****************************************************************/

    public FamilyPlugin getFamily() {
        return family;
    }

    public FoldersSource getSourceManager() { return sourceManager; }

    public ArrayList<Integer> getActiveSourceIds() {
        // getSortedSources has already dropped disabled sources and those without a SyncSource.
        // This check also drops unavailable ones and applies the enabled check to the family
        // plugin, which that method adds without filtering.
        Enumeration<SourceContext> activeSources = getSortedSources();
        ArrayList<Integer> sourcesToView = new ArrayList<Integer>();
        while (activeSources.hasMoreElements()) {
            SourceContext source = activeSources.nextElement();
            if (source.getConfig().isEnabled() && source.isAvailable()) {
                sourcesToView.add(source.getId());
            }
        }
        return sourcesToView;
    }

    public List<SourceContext> getActiveSources() {
        Enumeration<SourceContext> activeSources = getSortedSources();
        ArrayList<SourceContext> sourcesToView = new ArrayList<SourceContext>();
        while (activeSources.hasMoreElements()) {
            SourceContext source = activeSources.nextElement();
            if (source.getConfig().isEnabled() && source.isAvailable()) {
                sourcesToView.add(source);
            }
        }
        return sourcesToView;
    }

    public Enumeration<SourceContext> getSortedSources() {
        Vector<SourceContext> activeSources = new Vector<SourceContext>();
        // Walks a copy from getAllSources, so sources added during the walk don't disturb it.
        Enumeration<BaseSyncSource> sources = getAllSources();
        while (sources.hasMoreElements()) {
            BaseSyncSource source = sources.nextElement();
            if (source.getConfig().isEnabled()) {
                if (source.hasSyncSource()) {
                    activeSources.add(source);
                }
            }
        }
        // Whether the family plugin is included depends only on FamilyHelper, with no enabled
        // check of its own.
        if (FamilyHelper.getInstance().hasFamily()) {
            activeSources.add(family);
        }
        return new SortedEnumeration<SourceContext>(activeSources);
    }

    public Enumeration<BaseSyncSource> getAllSources() {
        // The copy keeps the returned enumeration unaffected by later addSource calls.
        Vector<BaseSyncSource> sourcesEnum = new Vector<BaseSyncSource>(sources);
        return sourcesEnum.elements();
    }

    /**
     * Unlike getSortedEnabledSources, this ignores the enabled flag and keeps any source that has
     * a SyncSource.
     */
    public Enumeration<BaseSyncSource> getReadySources() {
        Vector<BaseSyncSource> ready = new Vector<BaseSyncSource>();
        for(BaseSyncSource source : sources) {
            if (source.hasSyncSource()) {
                ready.add(source);
            }
        }
        return new SortedEnumeration<BaseSyncSource>(ready);
    }

    /**
     * Release all resources required by the sources.
     */
    public void shutdown() {

        // The folders source and the family plugin are reset before the individual sources are
        // shut down.
        if (getSourceManager() != null) {
            getSourceManager().resetSource();
        }

        if (getFamily() != null) {
            getFamily().reset();
        }

        Enumeration<BaseSyncSource> sourcesEnum = getAllSources();

        while (sourcesEnum.hasMoreElements()) {
            BaseSyncSource source = sourcesEnum.nextElement();
            if (source != null) {
                source.shutdown();
                if (source.getConfig() != null) {
                    // This also marks each config dirty, so its next save writes the -1 end time.
                    source.getConfig().setLastSyncEndTime(-1);
                }
            }
        }
    }

    /**
     * Initialize the synthetic Family source.
     */
    public FamilyPlugin initFamily() {
        family = createFamily();
        family.initialize();

        // 1024 is the id getFamilyName maps to "family"; getSyncSourceById returns this entry only
        // if it is a BaseSyncSource.
        sourcesById.put(1024, family);

        return family;
    }

    public FoldersSource initSourceManager() {
        sourceManager = createSourceManager();
        return sourceManager;
    }

    /**
     * Both factories can be overridden in a subclass, and both pass the controller from
     * setController, which is null if that has not been called.
     */
    protected FamilyPlugin createFamily() {
        return new FamilyPlugin(controller);
    }

    protected FoldersSource createSourceManager() {
        return new FoldersSource(controller);
    }

    public BaseSyncSource getSyncSourceById(int id) {
        // Returns null for an unknown id and for any entry that isn't a BaseSyncSource.
        SourceContext source = sourcesById.get(id);
        if (source instanceof BaseSyncSource) {
            return (BaseSyncSource) source;
        } else {
            return null;
        }
    }

    public SourceContext getSourceById(int id) {
        return sourcesById.get(id);
    }

    /*
     * The same lookups under the other names their callers use.
     */

    public SourceContext getSourceContext(int id) {
        return getSourceById(id);
    }

    public SourceContext getRefreshablePlugin(int id) {
        return getSourceById(id);
    }

    public SourceContext getPlugin(int id) {
        return getSourceById(id);
    }

    public SourceContext getSourceByType(int id) {
        return getSourceById(id);
    }

    public SourceContext findSource(int id) {
        return getSourceById(id);
    }

    public SourceContext getSourceByPluginId(int id) {
        return getSourceById(id);
    }

    public BaseSyncSource getSource(int id) {
        return getSyncSourceById(id);
    }

    public BaseSyncSource getMetadata(int id) {
        return getSyncSourceById(id);
    }

    /**
     * All sources, for callers that walk them as sync sources or as source contexts.
     */
    @SuppressWarnings("rawtypes")
    public Enumeration getSources() {
        return getAllSources();
    }

    public Enumeration<BaseSyncSource> getSyncSources() {
        return getAllSources();
    }

    public List<SourceContext> getAllItems() {
        return getActiveSources();
    }

    public FoldersSource getFoldersSource() {
        return getSourceManager();
    }

    public FamilyPlugin getFamilyPlugin() {
        return getFamily();
    }

    public SourceProvider getStoreProvider() {
        return factory;
    }

    public String getStringById(int familyId) {
        return getFamilyName(familyId);
    }

    /**
     * Applies the same filter as getSortedSources but leaves out the family plugin, keeping the
     * BaseSyncSource element type.
     */
    public Enumeration<BaseSyncSource> getSortedEnabledSources() {

        Vector<BaseSyncSource> activeSources = new Vector<BaseSyncSource>();
        for(BaseSyncSource source : sources) {
            if (source.getConfig().isEnabled()) {
                if (source.hasSyncSource()) {
                    activeSources.add(source);
                }
            }
        }

        return new SortedEnumeration<BaseSyncSource>(activeSources);
    }

    /**
     * Any id not listed, including 0 and negative values, maps to "Unknown".
     */
    public static String getFamilyName(int familyId) {
        String  familyName;
        switch(familyId) {
            case 256:
                familyName = "files";
                break;
            case 512:
                familyName = "music";
                break;
            case 1024:
                familyName = "family";
                break;
            case 2048:
                familyName = "gallery";
                break;
            default:
                familyName = "Unknown";
                break;
        }
        return familyName;
    }

    /**
     * Copies the given vector into sorted once, at construction, so later changes to that vector
     * aren't seen; index starts at the last element.
     */
    private class SortedEnumeration<E> implements Enumeration<E> {

        private final Vector<E> elements;
        private final Vector<E> sorted;
        private int index;

        public SortedEnumeration(Vector<E> elements) {
            this.elements = elements;
            this.index = elements.size() - 1;
            this.sorted = new Vector<E> ();
            sort();
        }

        /**
         * Sorts by descending priority; the enumeration then walks the result from its end.
         */
        private void sort() {

            int size = elements.size();

            sorted.addAll(elements);

            E a;
            E b;
            E tempVar;

            // A bubble sort that swaps only when the priority is strictly lower. Equal priorities
            // keep their input order here, and the backward walk then returns them reversed. For
            // priorities [3, 1, 2], the passes give [3, 2, 1], and the enumeration returns 1, 2,
            // 3.
            for (int i = 1; i < size; i++) {
                for (int j = 0; j < size - i; j++) {
                    a = sorted.get(j);
                    b = sorted.get(j + 1);

                    // Each element is cast to SourceContext, so only SourceContext elements can be
                    // sorted; any other type throws ClassCastException.
                    if (((SourceContext) a).getPriority() < ((SourceContext) b).getPriority()) {
                        tempVar = sorted.elementAt(j);
                        sorted.setElementAt(sorted.elementAt(j+1), j);
                        sorted.setElementAt(tempVar, j+1);
                    }
                }
            }
        }

        public boolean hasMoreElements() {
            // Empty input starts index at -1, so this is false from the start.
            return index >= 0;
        }

        public E nextElement() {
            // A call past the end passes -1 to elementAt, which throws
            // ArrayIndexOutOfBoundsException.
            E element = sorted.elementAt(index);
            index--;
            return element;
        }
    }
}
