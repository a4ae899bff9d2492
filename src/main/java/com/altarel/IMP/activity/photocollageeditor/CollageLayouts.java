package com.altarel.IMP.activity.photocollageeditor;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog of collage layout templates.
 */
public final class CollageLayouts {
    private static CollageLayouts instance;

    private List<CollageTemplate>[] templatesByCount;

    private CollageLayouts() {
        initTemplates();
    }

    @SuppressWarnings("unchecked")
    private void initTemplates() {
        // Index i holds the templates for i + 1 photos, so the catalog covers collages of 1 to 9
        // photos.
        templatesByCount = new List[9];

        for (int i = 0; i < templatesByCount.length; i++) {
            templatesByCount[i] = new ArrayList<CollageTemplate>();
        }

        // The order of the calls within a count is the order templates are returned, and it
        // matters: chooseTemplate keeps the first template on a weight tie and falls back to index
        // 0.
        LayoutTemplates.addLayout1Up(templatesByCount[0]);

        LayoutTemplates.addLayout2UpPH(templatesByCount[1]);
        LayoutTemplates.addLayout2UpLH(templatesByCount[1]);
        LayoutTemplates.addLayout2UpPT(templatesByCount[1]);
        LayoutTemplates.addLayout2UpLTM(templatesByCount[1]);
        LayoutTemplates.addLayout2UpPTM(templatesByCount[1]);
        LayoutTemplates.addLayout2UpLT(templatesByCount[1]);

        LayoutTemplates.addLayout3UpPHM(templatesByCount[2]);
        LayoutTemplates.addLayout3UpLH(templatesByCount[2]);
        LayoutTemplates.addLayout3UpPH(templatesByCount[2]);
        LayoutTemplates.addLayout3UpLHM(templatesByCount[2]);
        LayoutTemplates.addLayout3UpPT(templatesByCount[2]);
        LayoutTemplates.addLayout3UpLT(templatesByCount[2]);

        LayoutTemplates.addLayout4UpH(templatesByCount[3]);
        LayoutTemplates.addLayout4UpPT(templatesByCount[3]);
        LayoutTemplates.addLayout4UpLTM(templatesByCount[3]);
        LayoutTemplates.addLayout4UpPTM(templatesByCount[3]);
        LayoutTemplates.addLayout4UpLT(templatesByCount[3]);
        LayoutTemplates.addLayout4UpPHPh(templatesByCount[3]);

        LayoutTemplates.addLayout5UpPH(templatesByCount[4]);
        LayoutTemplates.addLayout5UpPQ(templatesByCount[4]);
        LayoutTemplates.addLayout5UpLQM(templatesByCount[4]);
        LayoutTemplates.addLayout5UpPQM(templatesByCount[4]);
        LayoutTemplates.addLayout5UpLQ(templatesByCount[4]);
        LayoutTemplates.addLayout5UpPHT(templatesByCount[4]);
        LayoutTemplates.addLayout5UpLHT(templatesByCount[4]);

        LayoutTemplates.addLayout6UpLT(templatesByCount[5]);
        LayoutTemplates.addLayout6UpST(templatesByCount[5]);
        LayoutTemplates.addLayout6UpLQ(templatesByCount[5]);
        LayoutTemplates.addLayout6UpPT(templatesByCount[5]);
        LayoutTemplates.addLayout6UpLH(templatesByCount[5]);
        LayoutTemplates.addLayout6UpPQS(templatesByCount[5]);
        LayoutTemplates.addLayout6UpLQS(templatesByCount[5]);

        LayoutTemplates.addLayout7UpLQ(templatesByCount[6]);
        LayoutTemplates.addLayout7UpLT(templatesByCount[6]);
        LayoutTemplates.addLayout7UpLT2(templatesByCount[6]);
        LayoutTemplates.addLayout7UpPTS(templatesByCount[6]);
        LayoutTemplates.addLayout7UpPTS2(templatesByCount[6]);

        LayoutTemplates.addLayout8UpLQ(templatesByCount[7]);
        LayoutTemplates.addLayout8UpLT2(templatesByCount[7]);
        LayoutTemplates.addLayout8UpLTB(templatesByCount[7]);
        LayoutTemplates.addLayout8UpPQL(templatesByCount[7]);

        LayoutTemplates.addLayout9UpST(templatesByCount[8]);
        LayoutTemplates.addLayout9UpPQ(templatesByCount[8]);
        LayoutTemplates.addLayout9UpPQ2(templatesByCount[8]);
        LayoutTemplates.addLayout9UpPT(templatesByCount[8]);
    }

    /**
     * Returns the shared instance.
     */
    public static synchronized CollageLayouts getInstance() {
        if (instance == null) {
            instance = new CollageLayouts();
        }

        return instance;
    }

    /**
     * Returns a list of the layout templates for the specified {@code count} of photos.
     * @param count The number of photos that the layout template should support.
     * @return List of templates.
     */
    public List<CollageTemplate> getTemplates(int count) {
        return getTemplates(count, false);
    }

    /**
     * Returns a list of the layout templates for the specified {@code count} of photos.
     * @param count The number of photos that the layout template should support.
     * @param onlyEnabled If {@code true}, returns only enabled templates.
     * @return List of templates.
     */
    public List<CollageTemplate> getTemplates(int count, boolean onlyEnabled) {
        // Count must be 1 to 9; 0, negative or larger counts throw ArrayIndexOutOfBoundsException.
        List<CollageTemplate> templates = templatesByCount[count - 1];

        if (onlyEnabled) {
            // A new list is built so the shared catalog list is not changed by filtering.
            ArrayList<CollageTemplate> result = new ArrayList<CollageTemplate>(templates.size());

            for (CollageTemplate t : templates) {
                if (t.isEnabled()) {
                    result.add(t);
                }
            }

            return result;
        }

        // The catalog's own list is returned, so callers that change it change it for every later
        // caller.
        return templates;
    }

    /**
     * Returns a list of collage layouts with the same cell count as the specified {@code collage}.
     * @param collage The layout to find equivalent layouts for.
     * @return List of layouts.
     */
    public List<PhotoCollageLayout> getAlternatives(PhotoCollageLayout collage) {
        // The collage's cell count selects the template bucket, so each template is assumed to
        // have at least that many cells.
        int cellCount = collage.getCellCount();
        List<CollageTemplate> templates = getTemplates(cellCount);
        int count = templates.size();
        ArrayList<PhotoCollageLayout> result = new ArrayList<PhotoCollageLayout>(count);

        String name = collage.getName();

        // add a copy of the current collage first
        result.add(new PhotoCollageLayout(collage));

        // add the rest of the templates for the same number of cells as the current collage layout
        for (int i = 0; i < count; i++) {
            CollageTemplate template = templates.get(i);

            // Templates are matched by name, so the template the collage came from is skipped and
            // not added twice.
            if (!name.equals(template.getName())) {
                // this is not the current layout; apply the template's cell bounds to a copy
                // of the collage.
                PhotoCollageLayout layout = new PhotoCollageLayout(collage);

                layout.setName(template.getName());

                // Only the bounds change; each copied cell keeps its item, so photos stay in the
                // same cell index under the new template.
                for (int j = 0; j < cellCount; j++) {
                    CollageTemplate.TemplateCell templateCell = template.getCell(j);

                    layout.getCell(j).setBounds(
                            templateCell.left,
                            templateCell.top,
                            templateCell.right,
                            templateCell.bottom);
                }

                result.add(layout);
            }
        }

        return result;
    }

    /**
     * Creates a new collage to show the specified {@code items}.
     * @param items The media items to display in the collage.
     * @return The newly created collage.
     * @throws IllegalArgumentException if {@code items} is empty.
     */
    public PhotoCollageLayout createCollage(List<MediaItem> items) {
        CollageTemplate template = chooseTemplate(items, false);
        return fillCollage(template, items);
    }

    // This method assigns weight to each template based on the number of images
    // that can be loaded into it. Images of the same orientation as the cell are given priority.
    // In case of a tie, the first template found is kept.
    private static final int EXACT_HIT_WEIGHT = 15;
    private static final int MISS_WEIGHT = 10;

    private static final int TOP_UP_WEIGHT = 5;

    public CollageTemplate chooseTemplate(List<MediaItem> items, boolean useEnabledOnly) {
        int count = items.size();

        // An empty list has no template bucket to search.
        if (count == 0) {
            throw new IllegalArgumentException();
        }

        ArrayList<MediaItem> portrait = new ArrayList<MediaItem>(9);
        ArrayList<MediaItem> landscape = new ArrayList<MediaItem>(9);
        ArrayList<MediaItem> square = new ArrayList<MediaItem>(9);

        for (MediaItem item : items) {
            Orientation orientation = getOrientation(item);

            if (orientation == Orientation.PORTRAIT) {
                portrait.add(item);
            }
            else if (orientation == Orientation.LANDSCAPE) {
                landscape.add(item);
            }
            else {
                square.add(item);
            }
        }

        int portraitCount = portrait.size();
        int landscapeCount = landscape.size();
        int squareCount = square.size();

        // With useEnabledOnly set and no enabled templates for this count, get(0) throws
        // IndexOutOfBoundsException.
        List<CollageTemplate> templates = getTemplates(count, useEnabledOnly);
        // Starting at 0 with a strict greater-than means a template is only replaced by a better
        // score; if every score is 0 the first template is kept.
        int maxWeight = 0;
        CollageTemplate selected = templates.get(0);

        for (CollageTemplate template : templates) {
            int portraitCells = template.getPortraitCount();
            int landscapeCells = template.getLandscapeCount();
            int squareCells = template.getSquareCount();

            int capacity = 0;

            int maxPortrait = Math.min(portraitCells, portraitCount);
            int maxLandscape = Math.min(landscapeCells, landscapeCount);
            int maxSquare = Math.min(squareCells, squareCount);

            // Each photo placed in a cell of the same orientation scores 15 when every photo of
            // that orientation fits, and 10 otherwise. For example, 2 portraits into 3 portrait
            // cells score 15 * 2 = 30, while 3 portraits into 2 cells score 10 * 2 = 20.
            capacity += (portraitCount > 0 && maxPortrait == portraitCount ?
                    EXACT_HIT_WEIGHT :
                    MISS_WEIGHT) * maxPortrait;
            capacity += (landscapeCount > 0 && maxLandscape == landscapeCount ?
                    EXACT_HIT_WEIGHT :
                    MISS_WEIGHT) * maxLandscape;
            capacity += (squareCount > 0 && maxSquare == squareCount ?
                    EXACT_HIT_WEIGHT :
                    MISS_WEIGHT) * maxSquare;

            int leftOverPortraits = Math.max(portraitCount - maxPortrait, 0);
            int leftOverLandscapes = Math.max(landscapeCount - maxLandscape, 0);
            int leftOverSquares = Math.max(squareCount - maxSquare, 0);

            int unfilledPortraitCells = portraitCells - maxPortrait;
            int unfilledLandscapeCells = landscapeCells - maxLandscape;
            int unfilledSquareCells = squareCells - maxSquare;

            // Leftover portraits, then leftover landscapes, may fill empty square cells at 5
            // points each. Portraits go first, so they take the square cells when both compete.
            if (unfilledSquareCells > 0 && leftOverPortraits > 0) {
                int fillCount = Math.min(unfilledSquareCells, leftOverPortraits);

                capacity += TOP_UP_WEIGHT * fillCount;
                leftOverPortraits = Math.max(leftOverPortraits - fillCount, 0);
                unfilledSquareCells -= fillCount;
            }

            if (unfilledSquareCells > 0 && leftOverLandscapes > 0) {
                int fillCount = Math.min(unfilledSquareCells, leftOverLandscapes);

                capacity += TOP_UP_WEIGHT * fillCount;
                leftOverLandscapes = Math.max(leftOverLandscapes - fillCount, 0);
                unfilledSquareCells -= fillCount;
            }

            // Every other photo that can go in any free cell adds 1 point. All squares count here,
            // even ones already matched, so this term can be larger than the number of photos
            // actually left.
            int maxPotentialToFill = Math.min(
                    leftOverPortraits + leftOverLandscapes + squareCount,
                    unfilledPortraitCells + unfilledLandscapeCells + unfilledSquareCells);

            capacity += maxPotentialToFill;

            if (capacity > maxWeight) {
                maxWeight = capacity;
                selected = template;
            }
        }

        return selected;
    }

    // Map the supplied media items into a collage layout template. Media items are sorted based
    // on their orientation. Portraits are allocated to cells with portrait aspect ratio,
    // landscapes are filled into cells with landscape aspect ratio. Square media items
    // are filled into square cells. After the initial passes, all unallocated media items are
    // added in order into the remaining cells.
    public PhotoCollageLayout fillCollage(CollageTemplate template, List<MediaItem> items) {
        // first decide which item goes where by grouping collage cells and media items
        // by orientation...
        ArrayList<MediaItem> portrait = new ArrayList<MediaItem>(9);
        ArrayList<MediaItem> landscape = new ArrayList<MediaItem>(9);
        ArrayList<MediaItem> square = new ArrayList<MediaItem>(9);

        for (MediaItem item : items) {
            Orientation orientation = getOrientation(item);

            if (orientation == Orientation.PORTRAIT) {
                portrait.add(item);
            }
            else if (orientation == Orientation.LANDSCAPE) {
                landscape.add(item);
            }
            else {
                square.add(item);
            }
        }

        int portraitCount = portrait.size();
        int landscapeCount = landscape.size();
        int squareCount = square.size();

        int cellCount = template.getCellCount();

        int portraitCells = template.getPortraitCount();
        int landscapeCells = template.getLandscapeCount();
        int squareCells = template.getSquareCount();

        // Each list holds indices into the template's cells, in ascending order.
        ArrayList<Integer> portraitSlots = new ArrayList<Integer>(portraitCells);
        ArrayList<Integer> landscapeSlots = new ArrayList<Integer>(landscapeCells);
        ArrayList<Integer> squareSlots = new ArrayList<Integer>(squareCells);

        for (int i = 0; i < cellCount; i++) {
            CollageTemplate.TemplateCell templateCell = template.getCell(i);
            Orientation orientation = templateCell.orientation;

            if (orientation == Orientation.PORTRAIT) {
                portraitSlots.add(i);
            }
            else if (orientation == Orientation.LANDSCAPE) {
                landscapeSlots.add(i);
            }
            else {
                squareSlots.add(i);
            }
        }

        // create the collage layout from the given template...
        PhotoCollageLayout layout = new PhotoCollageLayout(template.getCellCount(),
                template.getAspect());

        layout.setName(template.getName());
        layout.setBorder(new PhotoCollageBorder(template.getBorder()));
        layout.setCornerRadius(template.getScale());

        // fill portrait cells...
        int numPotraitCells = Math.min(portraitCount, portraitCells);

        for (int i = numPotraitCells - 1; i >= 0; i--) {
            int slotIdx = portraitSlots.get(i);
            PhotoCollageCell cell = layout.getCell(slotIdx);
            CollageTemplate.TemplateCell templateCell = template.getCell(slotIdx);

            cell.item = portrait.get(i);
            cell.setBounds(templateCell.left, templateCell.top, templateCell.right,
                    templateCell.bottom);

            portraitSlots.remove(i);
            portrait.remove(i);
        }

        // fill landscape orientation cells...
        int numLandscapeCells = Math.min(landscapeCount, landscapeCells);

        for (int i = numLandscapeCells - 1; i >= 0; i--) {
            int slotIdx = landscapeSlots.get(i);
            PhotoCollageCell cell = layout.getCell(slotIdx);
            CollageTemplate.TemplateCell templateCell = template.getCell(slotIdx);

            cell.item = landscape.get(i);
            cell.setBounds(templateCell.left, templateCell.top, templateCell.right,
                    templateCell.bottom);

            landscapeSlots.remove(i);
            landscape.remove(i);
        }

        // fill square cells...
        int numSquareCells = Math.min(squareCount, squareCells);

        for (int i = numSquareCells - 1; i >= 0; i--) {
            int slotIdx = squareSlots.get(i);
            PhotoCollageCell cell = layout.getCell(slotIdx);
            CollageTemplate.TemplateCell templateCell = template.getCell(slotIdx);

            cell.item = square.get(i);
            cell.setBounds(templateCell.left, templateCell.top, templateCell.right,
                    templateCell.bottom);

            squareSlots.remove(i);
            square.remove(i);
        }

        // now place the remaining photos into the remaining cells
        ArrayList<MediaItem> photos = new ArrayList<MediaItem>(9);
        photos.addAll(portrait);
        photos.addAll(landscape);
        photos.addAll(square);
        ArrayList<Integer> slots = new ArrayList<Integer>(cellCount);
        slots.addAll(portraitSlots);
        slots.addAll(landscapeSlots);
        slots.addAll(squareSlots);

        int numCells = Math.min(photos.size(), slots.size());

        for (int i = 0; i < numCells; i++) {
            int slotIdx = slots.get(i);
            PhotoCollageCell cell = layout.getCell(slotIdx);
            CollageTemplate.TemplateCell templateCell = template.getCell(slotIdx);

            cell.item = photos.get(i);
            cell.setBounds(templateCell.left, templateCell.top, templateCell.right,
                    templateCell.bottom);
        }

        return layout;
    }

    // Returns the orientation of the specified media item.
    private Orientation getOrientation(MediaItem item) {
        // The orientation is taken from the video width and height fields, for photos as well.
        return Orientation.fromSize(item.getVideoWidth(), item.getVideoHeight());
    }
}
