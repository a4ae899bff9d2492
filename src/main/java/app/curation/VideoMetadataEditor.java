/*
 * Loads an MP4 with mp4parser's IsoFile, stamps a creation date into the movie, media and track
 * headers, writes a title and optionally a PNG cover into the Apple item list under
 * moov/udta/meta, then writes the file back. The user-data box is found or created lazily, and its
 * size when first touched is kept so that save can shift chunk offsets by exactly how much udta
 * grew. The constructor parses the file, and updateMetadata drives the edits and the save.
 */
package app.curation;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.AbstractContainerBox;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.StoryThumbnail;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.util.RtLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class VideoMetadataEditor {
	private UserDataBox userData;
	/**
	 * -1 means the udta size has not been captured yet; 0 means udta was created here, so its
	 * whole size counts as growth at save time.
	 */
	private long originalUserDataSize = -1;
	private IsoFile isoFile;
	private MetaBox metaBox;

	public VideoMetadataEditor(String videoFile)
	{
		loadFile(videoFile);
	}

	private void loadFile(String videoFile)
	{
		RtLogger.debug("RT-Story-metadata", "Load video metadata " + videoFile);
		File file = new File(videoFile);
		if (!file.exists()) {
			RtLogger.error("RT-Story-metadata", "Load video metadata failed. File does not exists " + videoFile);
			throw new RuntimeException("File " + videoFile + " not exists");
		}
		try {
			isoFile = new IsoFile(file.getAbsolutePath());
		} catch (IOException e) {
			RtLogger.errorWithThrowable("RT-Story-metadata", "Load video metadata failed. Error parsing metadata", e);
			throw new RuntimeException("Error parsing data from file " + videoFile);
		}
		RtLogger.debug("RT-Story-metadata", "Video metadata loaded");
	}
	
	/**
	 * Returns null when an existing meta box has a handler other than "mdir" or a handler size
	 * other than 33; updateMetadata then skips the title and cover. When no meta exists, an mdir
	 * handler and an empty item list are added under a new or existing meta.
	 */
	private AppleItemListBox getOrCreateItemList() {
		MetaBox m = (MetaBox) findBox(getOrCreateUserData(),
				MetaBox.TYPE);
		AppleItemListBox ilst = null;
		if (m == null) {
			BasicContainer meta = getOrCreateMeta();

			HandlerBox handlerBox = new HandlerBox();
			handlerBox.setHandlerType("mdir");
			meta.addBox(handlerBox);

			ilst = new AppleItemListBox();
			meta.addBox(ilst);

		} else {
			HandlerBox h = (HandlerBox) findBox(m, HandlerBox.TYPE);
			if ("mdir".equals(h.getHandlerType()) && h.getSize() == 33) {
				ilst = (AppleItemListBox) findBox(m, AppleItemListBox.TYPE);
			}

		}
		return ilst;
	}

	/**
	 * Looks only at direct children of moov and caches the result. The baseline size is recorded
	 * only the first time udta is seen, so it must be taken before any box is added beneath it;
	 * otherwise the growth would be hidden in the baseline.
	 */
	private UserDataBox getOrCreateUserData() {
		BasicContainer moov = isoFile.getMovieBox();
		if (userData == null) {
		for (Box box : moov.getBoxes()) {
			if (box instanceof UserDataBox) {
				userData = ((UserDataBox) box);
				break;
			}
		}
		}
		AbstractContainerBox udta = userData;
		if (udta == null) {
			originalUserDataSize = 0;
			userData = new UserDataBox();
			moov.addBox(userData);
		} else {
			if (originalUserDataSize == -1) {
				originalUserDataSize = udta.getSize();
			}
		}
		return userData;
	}

	/**
	 * Searches the whole subtree depth-first and returns the first match in document order, not
	 * just a direct child, or null when nothing matches.
	 */
	public static Box findBox(Container cont, String path) {
		List<Box> boxes = collectMatchingBoxes(cont, new String[]{path});
		if (boxes.size() > 0) {
			return boxes.get(0);
		} else {
			return null;
		}

	}

	/**
	 * A box is tested before its children, so a parent precedes its descendants in the list. A box
	 * is added once for each path entry equal to its type, so repeated entries give repeated
	 * results.
	 */
	public static List<Box> collectBoxes(Container cont, String[] path,
			List<Box> matchingBoxes) {

		for (Box box : cont.getBoxes()) {
			for (int i = 0; i < path.length; i++) {
				if (box.getType().equals(path[i])) {
					matchingBoxes.add(box);
				}
			}

			if (box instanceof Container) {
				collectBoxes((Container) box, path, matchingBoxes);
			}
		}
		return matchingBoxes;
	}

	public static List<Box> collectMatchingBoxes(Container cont,
			String[] pathElements) {
		List<Box> nuResult = new ArrayList<Box>();
		collectBoxes(cont, pathElements, nuResult);
		return nuResult;
	}

	private MetaBox getOrCreateMeta() {
		if (metaBox == null) {
			BasicContainer udta = getOrCreateUserData();
			metaBox = (MetaBox) findBox(udta, MetaBox.TYPE);
			if (metaBox == null) {
				metaBox = new MetaBox();
				udta.addBox(metaBox);
			}
		}
		return metaBox;
	}
	
	/**
	 * Chunk offsets are absolute file positions, so when moov precedes mdat every growth of udta
	 * pushes the media data back. For example, udta at 100 bytes on load and 260 bytes now shifts
	 * every stco offset by 160.
	 */
	public void save(String outputFilePath, boolean close)
			throws IOException {
		
		long userDataSize;
		if (userData != null) {
			userDataSize = userData.getSize();
		} else {
			userDataSize = 0;
		}
		boolean chunkOffsetBoxNeedsCorrection = needsOffsetCorrection(isoFile);
		if (chunkOffsetBoxNeedsCorrection) {
			long diffsize = userDataSize - originalUserDataSize;
			shiftChunkOffsets(isoFile, diffsize);
		}
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(outputFilePath);			
			FileChannel outChannel = os.getChannel();
			isoFile.getBox(outChannel);
		} finally {
			if (close) {
				if (isoFile != null) {
					isoFile.close();
				}
			}
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Throws for more than one mdat or any moof. Otherwise the answer comes from top-level order:
	 * moov before mdat means the data moves. It also throws if neither box appears at the top
	 * level.
	 */
	public static boolean needsOffsetCorrection(IsoFile isoFile) {
		if (Path.getPaths(isoFile, "mdat").size() > 1) {
			throw new RuntimeException(
					"There might be the weird case that a file has two mdats. One before moov and one after moov. That would need special handling therefore I just throw an exception here. ");
		}
		if (Path.getPaths(isoFile, "moof").size() > 0) {
			throw new RuntimeException(
					"Fragmented MP4 files need correction, too. (But I would need to look where)");
		}
		for (Box box : isoFile.getBoxes()) {
			if ("mdat".equals(box.getType())) {
				return false;
			}
			if ("moov".equals(box.getType())) {
				return true;
			}
		}
		throw new RuntimeException(
				"Could not determine whether offset correction is needed or not");
	}

	/**
	 * Only 32-bit stco boxes on this path are handled. Each one with at least one offset is
	 * replaced by a StaticChunkOffsetBox holding the shifted values, appended at the end of its
	 * parent's child list. An empty table leaves the parent unchanged.
	 */
	private static void shiftChunkOffsets(IsoFile file, long offset) {
		for (Box stco : Path.getPaths(file, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]")) {
			LinkedList<Box> l = new LinkedList<Box>(stco.getParent().getBoxes());
			l.remove(stco);
			ChunkOffsetBox stco1 = (ChunkOffsetBox) stco;
			long[] offsets = stco1.getChunkOffsets();
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += offset;
			}
			if (offsets.length > 0) {
				StaticChunkOffsetBox stco2 = new StaticChunkOffsetBox();
				stco2.setChunkOffsets(offsets);
				l.add(stco2);
				stco.getParent().setBoxes(l);
			}
		}
	}
	
	/**
	 * Returns null when no bitmap is rendered or PNG encoding throws IOException; the caller then
	 * leaves any existing cover untouched.
	 */
	private byte[] renderThumbnail(RealTimesGroup g) {
		Theme theme = g.getTheme();
		StoryThumbnail thumbnail = new StoryThumbnail(theme.getBackgroundUrl(), theme);
		byte[] result = null;
		try {
			if (thumbnail.renderBitmap() != null) {
				result = thumbnail.toPngBytes();
			}
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * The item list is fetched first, so the udta baseline size is captured before anything under
	 * udta changes.
	 */
	public void updateMetadata(RealTimesGroup g, Date creationDate, String videoFile) {
		RtLogger.warn("RT-Story-metadata", "Update video metadata");
		boolean mustSave = false;
		AppleItemListBox ilst = getOrCreateItemList();

		List<Box> boxes = collectMatchingBoxes(isoFile, new String[] { "mvhd",
				"mdhd", "tkhd" });

		for (Box box : boxes) {
			if (box instanceof MediaHeaderBox) {
				((MediaHeaderBox) box).setCreationTime(creationDate);
			} else if (box instanceof MovieHeaderBox) {
				((MovieHeaderBox) box).setCreationTime(creationDate);
			} else if (box instanceof TrackHeaderBox) {
				((TrackHeaderBox) box).setCreationTime(creationDate);
			} else {
				continue;
			}

			// Any matching header box is enough to require a save, even when no item list is
			// available.
			mustSave = true;
		}
		RtLogger.warn("RT-Story-metadata", "Video date updated");

		if (ilst != null) { // metadata title and thumbnail
			RtLogger.debug("RT-Story-metadata", "Update video metadata - title");
			String titleStr = g.getTitle();
			// An existing title box is reused, so its value is overwritten, and a new one is built
			// only when none is found.
			AppleNameBox title = (AppleNameBox) findBox(ilst, "\u00a9nam");
			if (title == null) {
				title = new AppleNameBox();
			}
			title.setDataCountry(0);
			title.setDataLanguage(0);
			title.setValue(titleStr);
			ilst.addBox(title);
			if (AppConfigProvider.getAppConfig().isThumbnailEnabled()) {
				RtLogger.warn("RT-Story-metadata", "Update video metadata - thumbnail");
				byte[] thumbnail = renderThumbnail(g);
				if (thumbnail != null) {
					AppleCoverBox coverBox = (AppleCoverBox) findBox(ilst,
							"covr");
					if (coverBox == null) {
						coverBox = new AppleCoverBox();
					}
					coverBox.setPng(thumbnail);
					ilst.addBox(coverBox);
				}
			}
			RtLogger.warn("RT-Story-metadata", "Update video metadata - done");
			mustSave = true;
		}

		// save metadata changes
		if (mustSave) {
			try {
				// Writes back over the same path the file was loaded from, and passing true closes
				// the IsoFile afterwards.
				save(videoFile, true);
				RtLogger.error("RT-Story-metadata", "Update video metadata - changes saved");
			} catch (IOException e) {
				RtLogger.errorWithThrowable("RT-Story-metadata", "Update video metadata - saving changes failed", e);
				e.printStackTrace();
			}
		} else {			
			RtLogger.error("RT-Story-metadata", "Update video metadata - no changes to save");
		}
	}
}
