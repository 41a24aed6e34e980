/*
 * Collects the boxes of one rendered page and searches its text. The renderer calls addTextRun for
 * each text-showing operation and then addCharacter for each glyph of it, so every glyph joins the
 * most recent run; addShape records non-text boxes in the same element list. A single-word search
 * tries the runs first. Multi-word searches, and single words with no run hit, use text blocks
 * built once by buildTextBlocks, which groups characters into rows and word-like blocks and
 * appends the blocks to the element list.
 */
package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class PdfPageLayout {
    private final int pageNumber;
    private final int width;
    private final int height;

    private final List<BoundingBox> elements;
    private final List<TextBlock> textBlocks;
    private final List<TextRun> textRuns;

    /**
     * Sequence number shared by characters and shapes, so elements are numbered in the order they
     * are drawn.
     */
    private int elementCount;


    public PdfPageLayout(int pageNum, int width, int height) {
        this.pageNumber = pageNum;
        this.width = width;
        this.height = height;
        elements = new ArrayList<>(4096);
        textBlocks = new ArrayList<>(796);
        textRuns = new ArrayList<>(512);
        this.elementCount = 0;
    }

    public void addCharacter(Graphics2D graphics, Shape shape, GlyphCode code) {
        CharBox box = new CharBox(computeBounds(graphics, shape), elementCount++, code);
        elements.add(box);
        // runIndex becomes the run count, which is one more than the index of the run the glyph
        // joins. With three runs it is 3 and the glyph goes to run 2. If no run has been added
        // yet, get(-1) throws.
        code.runIndex = textRuns.size();
        textRuns.get(code.runIndex - 1).addGlyph(box);
    }

    public void addShape(Graphics2D graphics, Shape shape) {
        BoundingBox box = new BoundingBox(computeBounds(graphics, shape), elementCount++);
        elements.add(box);
    }

    public List<TextBlock> buildTextBlocks() {
        // Blocks are built only once, so characters added after the first build never appear in a
        // block.
        if (!textBlocks.isEmpty()) {
            return textBlocks;
        }
        // Keyed by row number, and the TreeMap keeps the rows sorted.
        Map<Integer, List<CharBox>> chars = new TreeMap<>();
        RowAssigner ra = new RowAssigner();
        for (BoundingBox e : elements) {
            // only character boxes are grouped into rows
            if (e.type != 2) {
                continue;
            }
            // RowAssigner picks the row from the bounds. A negative row leaves the character out
            // of every block, and setIndex stores the row on the character.
            int line = ra.assignRow(e.getBounds());
            if (line < 0) {
                continue;
            }
            chars.computeIfAbsent(line, k -> new ArrayList<>()).add((CharBox) e);
            e.setIndex(line);
        }
        // Rows are grouped one after another in row order, so blocks land in textBlocks in reading
        // order.
        chars.entrySet().stream().forEach(e -> groupIntoBlocks(e.getKey(), e.getValue()));
        // Adding the blocks to the elements lets findInArea return them too.
        elements.addAll(textBlocks);
        return textBlocks;
    }

    /**
     * First gives each character an offset that separates glyphs stacked within one row. A
     * non-space character that overlaps one already seen gets that one's offset plus one; any
     * other character copies the offset of the character just before it; the first character keeps
     * the offset it already has. The characters are then sorted, and runs of non-space characters
     * are cut into blocks at spaces, offset changes and wide horizontal gaps.
     */
    private final void groupIntoBlocks(Integer rowKey, List<CharBox> chars) {
        LinkedList<CharBox> workingList = new LinkedList<>();

        for (CharBox ch : chars) {
            CharBox predChar = ch.findOverlap(workingList);
            if (!ch.isSpace() && predChar != null) {
                ch.setOffset(predChar.getOffset() + 1);
            } else if (!workingList.isEmpty()) {
                ch.setOffset(workingList.getLast().getOffset());
            }
            workingList.add(ch);
        }


        // Sorting by offset first keeps each stacked sub-line together, read left to right by x
        // center. The sort reorders the list stored in the row map.
        chars.sort(Comparator
                .comparingInt(CharBox::getOffset)
                .thenComparingDouble(BoundingBox::getCenterX)
        );

        int rowIdx = rowKey;

        int sz = chars.size();
        StringBuilder block = new StringBuilder();
        int start = 0;

        // Each flush turns chars[start..i] into one block and moves start past i. When i is a
        // space, that space is the last child of the block it ends.
        for (int i = 0; i < sz; i++) {
            CharBox ch = chars.get(i);
            if (ch.isSpace()) {
                start = flushBlock(block, rowIdx, start, i, chars);
                continue;
            }

            block.append(ch.getChar());
            CharBox next = i == sz - 1 ? null : chars.get(i + 1);

            if (next == null || isLineBreak(ch, next) || isGapBetween(ch, next)) {
                start = flushBlock(block, rowIdx, start, i, chars);
            }
        }
    }

    private final boolean isGapBetween(CharBox prev, CharBox next) {
        if (prev == null || next == null) {
            return true;
        }

        if (next.isSpace()) {
            return false;
        }

        // The next character starts a new block when its left edge lies more than three widths of
        // the previous character past the previous left edge. With prev.left 100 and width 5 the
        // limit is 115, so next.left 116 breaks the block. Spaces never count as a gap here,
        // because they end blocks in the loop instead.
        return prev.left + 3.0 * prev.width < next.left;
    }

    private final boolean isLineBreak(CharBox curr, CharBox next) {
        if (curr == null || next == null) {
            return false;
        }

        // Different offsets mean the two characters belong to different stacked sub-lines of the
        // same row.
        return curr.getOffset() != next.getOffset();
    }

    /**
     * Whitespace-only text makes no block, but start still moves to end + 1, so those characters
     * never join the next block. The builder is reset only after a real block is added.
     */
    private final int flushBlock(StringBuilder block, int rowIdx, int start, int end, List<CharBox> chars) {
        String text = block.toString().trim();

        if (StringUtil.isNullOrEmpty(text)) {
            return end + 1;
        }

        TextBlock e = new TextBlock(text, rowIdx, chars.subList(start, end + 1));
        // guard the shared list
        synchronized (textBlocks) {
            textBlocks.add(e);
        }
        block.setLength(0);

        return end + 1;
    }


    /**
     * The pattern is lowercased and split on single spaces into keywords, and each keyword is
     * matched as a substring. A single keyword returns the run hits if there are any, or else
     * every block that contains it. Several keywords must match consecutive blocks.
     */
    public List<LineBox> findMatches(String pattern) {
        if (StringUtil.isNullOrEmpty(pattern)) {
            return Collections.emptyList();
        }
        String lowercasePattern = pattern.toLowerCase();

        String[] keywords = StringUtil.toLowerArray(lowercasePattern.split(" "));
        if (keywords == null || keywords.length == 0) {
            return Collections.emptyList();
        }

        // step 1: try to find the keywords in the textRuns

        if (keywords.length == 1) {
            List<LineBox> retval = new LinkedList<>();
            for (TextRun tr : textRuns) {
                // Only the first occurrence in each run is used. The text index is also taken as
                // the glyph index, so "sign" found at 4 covers glyphs 4 to 7.
                int offset = tr.indexOfIgnoreCase(keywords[0]);
                if (offset < 0) {
                    continue;
                }
                List<CharBox> glyphs = tr.getGlyphs(offset, keywords[0].length());
                // The block made for a run hit has row 0 and covers only the matched glyphs.
                TextBlock block = new TextBlock(keywords[0], 0, glyphs);
                LineBox lineBox = new LineBox(lowercasePattern, block);
                retval.add(lineBox);
            }
            if (!retval.isEmpty()) {
                return retval;
            }
        }

        // step 2: try to find the keywords in the textBlocks

        List<TextBlock> blocks = buildTextBlocks();

        // handle single keyword
        if (keywords.length == 1) {
            List<LineBox> retval = new LinkedList<>();

            for (TextBlock block : blocks) {
                if (block != null && block.getLowerText() != null && block.getLowerText().contains(keywords[0])) {
                    LineBox lineBox = new LineBox(lowercasePattern, block);
                    retval.add(lineBox);
                }
            }

            return retval;
        }

        // handle multiple keywords
        List<LineBox> retval = new ArrayList<>();
        int idx = 0;

        // The i-th keyword must appear inside the i-th block of a consecutive run of blocks.
        // "total due" matches the neighbouring blocks "Total" and "due:". After a hit the scan
        // skips past the matched blocks, so two matches never share a block.
        while (idx < blocks.size()) {
            boolean found = true;

            for (int i = 0; i < keywords.length; i++) {
                int k = idx + i;
                if (k > blocks.size() - 1) {
                    // no capacity left to fulfill this
                    found = false;
                    break;
                }
                TextBlock block = blocks.get(k);
                if (!block.getLowerText().contains(keywords[i])) {
                    found = false;
                    break;
                }
            }

            if (found) {
                // subList is a view over the cached block list, not a copy.
                List<TextBlock> matchedBlocks = blocks.subList(idx, idx + keywords.length);
                LineBox lineBox = new LineBox(lowercasePattern, matchedBlocks);
                retval.add(lineBox);
                idx = idx + keywords.length;
            } else {
                idx++;
            }
        }

        return retval;
    }

    public List<BoundingBox> findInArea(Rectangle2D area) {
        // Returns every element whose bounds intersect the area, in insertion order. This includes
        // shapes and, once built, text blocks.
        return elements.stream().filter(e -> area.intersects(e.getBounds())).collect(Collectors.toList());
    }

    public List<BoundingBox> getElements() {
        return elements;
    }

    /**
     * Only the transform's translation and scale are applied to the shape's bounds, and rotation
     * or shear is dropped.
     */
    private static Rectangle2D computeBounds(Graphics2D g, Shape s) {
        // Example: translation (10, 20) and scale 2 map shape bounds (1, 1)-(3, 4) to (12,
        // 22)-(16, 28). setFrameFromDiagonal orders the corners, so a negative scale still gives a
        // positive width and height.
        Rectangle2D bounds = s.getBounds2D();
        AffineTransform t = g.getTransform();
        Rectangle2D r = new Rectangle2D.Double();
        r.setFrameFromDiagonal(t.getTranslateX() + bounds.getMinX() * t.getScaleX(),
                t.getTranslateY() + bounds.getMinY() * t.getScaleY(),
                t.getTranslateX() + bounds.getMaxX() * t.getScaleX(),
                t.getTranslateY() + bounds.getMaxY() * t.getScaleY());
        return r;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        CollectionUtils.forEachNonNull(elements, BoundingBox::clearChildren);
        CollectionUtils.clear(textBlocks);
        CollectionUtils.forEachNonNull(textRuns, TextRun::release);
    }

    public void addTextRun(String codes, PdfFont font) {
        // Null codes or a null font throw NullPointerException before any run is added.
        Objects.requireNonNull(codes, "Cannot add new rendered text. tj command parameter are null.");
        Objects.requireNonNull(font, "Cannot add new rendered text. PDFFont is null.");
        this.textRuns.add(new TextRun(codes, font));
    }

    public List<TextRun> getTextRuns() {
        return textRuns;
    }
}
