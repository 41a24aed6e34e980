package welroren.secsignersigg;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a {@link PageIndex} from PDF structures.
 */
public class PageIndexer extends IndexFactory {

    /**
     * Creates a new PDF index for the given document.
     *
     * @param bytes             The bytes to index.
     * @return                  A new {@link PageIndex} representing that backing document or <code>null</code>.
     */
    static PageIndex indexBytes(byte[] bytes) {
        Objects.requireNonNull(bytes, "Cannot index data. Given data is null.");
        PageIndexer cache = null;
        try {
            cache = new PageIndexer(bytes);
            return cache.indexAll();
        } catch (PdfException | ParseException anyException) {
            Logger.logException(anyException);
            return null;
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
    }

    private final PdfPageRenderer source;
    private ConcurrentMap<Integer, PdfPageLayout> pageCache;
    private boolean cachePages;


    /**
     * Creates a new cache using a parallel <code>SynchronizedPdfParser</code> from given bytes.
     *
     * @param bytes             The bytes the new parser will parse from.
     * @throws ParseException   If the given bytes cannot be parsed.
     * @throws PdfException     If the parser cannot be created.
     */
    public PageIndexer(byte[] bytes) throws ParseException, PdfException {
        this(new SynchronizedPdfParser(bytes));
    }

    /**
     * Creates a new parsing cache from given content structure.
     *
     * @param document The PDF document to retrieve data for.
     */
    public PageIndexer(PdfDocument document) {
        this(new SynchronizedPdfParser(document));
    }

    /**
     * Creates a new parsing cache using given renderer.
     * The given renderer need not be closed by caller, since the cache will do that for you.
     *
     * @param source The source renderer to retrieve data from.
     */
    public PageIndexer(PdfPageRenderer source) {
        this.source = source;
        this.pageCache = new ConcurrentHashMap<>();
    }

    /**
     * @return The PDF document's real page count.
     */
    public int getPageCount() {
        return source.getPageCount();
    }

    /**
     * @return The internal source structure for this cache.
     */
    public PdfPageRenderer getSource() {
        return source;
    }

    private final Stream<? extends Number> numberStream(List<? extends Number> numbers) {
        if (CollectionUtils.isEmpty(numbers)) {
            return Stream.<Number>empty();
        }
        // Parallel streams are only used when the source is a SynchronizedPdfParser. Any other
        // renderer is read sequentially.
        if (source instanceof SynchronizedPdfParser) {
            return numbers.parallelStream();
        } else {
            return numbers.stream();
        }
    }

    private final Stream<PdfPageLayout> pageStream(List<? extends Number> pageNumbers) {
        return numberStream(pageNumbers).map(pageNumber -> loadPage(pageNumber.intValue()));
    }

    private final List<Integer> allPageNumbers() {
        return CollectionUtils.range(0, getPageCount());
    }

    /**
     * Indexes the entire PDF document.
     *
     * @return                  The resulting index.
     * @throws ParseException   If parsing of the requested pages fails for some reason.
     */
    public PageIndex indexAll() throws ParseException {
        return buildIndex(allPageNumbers());
    }

    /**
     * Builds index for one or more pages of the backing PDF document.
     *
     * @param pageNumbers      The page numbers to build the index for.
     * @return                  The resulting index.
     * @throws ParseException   If parsing of the requested pages fails for some reason.
     */
    public PageIndex buildIndex(List<? extends Number> pageNumbers) throws ParseException {
        // The index is sized by the highest requested page number plus one, and unrequested slots
        // stay null. An empty list throws NoSuchElementException from getAsInt.
        final int pageCount   = pageNumbers.stream().mapToInt(Number::intValue).max().getAsInt() + 1;
        final IndexBuilder indexer = new IndexBuilder(pageCount, pageCount);
        forEachPage(pageNumbers, (page) -> {
            final NodeList index = indexer.replaceEntry(page.getPageNumber());
            page.getTextRuns().forEach(text -> index.addText(text.toString()));
        });
        // The source is released after all pages have been consumed.
        source.release();
        return indexer.build();
    }

    /**
     * Executes given consumer for every indexed page of this PDF.
     * <p>
     * Works on the page cache and does not override existing pages in it.
     *
     * @param pageNumbers       One or more page numbers to process.
     * @param pageConsumer      The consumer that works on that page's data.
     * @throws ParseException   If parsing a required page number fails.
     */
    public void forEachPage(List<? extends Number> pageNumbers, Consumer<PdfPageLayout> pageConsumer) throws ParseException {
        // Each page the page cache does not keep is released after the consumer runs, so consumers
        // must not keep it; cached pages are released by close().
        pageStream(pageNumbers).forEach(pageConsumer.andThen(this::releaseUncached));
    }

    /**
     * Maps over every indexed PDF page for given number and collects the results.
     * <p>
     * Works on the page cache and does not override existing pages in it.
     *
     * @param pageNumbers       One or more page numbers to process.
     * @param pageMapper        The mapper that works on that page's data.
     * @throws ParseException   If parsing a required page number fails.
     * @return                  The resulting list of values.
     */
    public <R> List<R> mapPages(List<? extends Number> pageNumbers, Function<PdfPageLayout, List<R>> pageMapper) throws ParseException {
        Function<PdfPageLayout, List<R>> mapAndRelease = (page) -> {
            List<R> result = pageMapper.apply(page);
            releaseUncached(page);
            return result;
        };
        return pageStream(pageNumbers)
            .flatMap((page) -> mapAndRelease.apply(page).stream())
            .collect(Collectors.toList());
    }

    /**
     * Retrieves the given page from the cache only. Never tries to parse anything.
     *
     * @param pageNumber    The page number to retrieve.
     * @return              The cached page data or <code>null</code>.
     */
    public PdfPageLayout getCachedPage(int pageNumber) {
        return pageCache.get(pageNumber);
    }

    /**
     * Retrieves the given page either from cache or parses it.
     *
     * @param pageNumber    The page number to retrieve.
     * @return              The page data for the requested page, or an empty page if parsing fails.
     */
    private final PdfPageLayout loadPage(int pageNumber) {
        PdfPageLayout page = pageCache.get(pageNumber);
        if (page == null) {
            try {
                page = source.renderPageData(pageNumber);
            } catch (ParseException anyException) {
                Logger.logException(anyException);
                // A parse failure produces an empty page rather than an exception, and that page
                // is not cached.
                return new PdfPageLayout(pageNumber, 0, 0);
            }
            // Caching is off by default, so each call parses the page again.
            if (cachePages) {
                pageCache.put(pageNumber, page);
            }
        }
        return page;
    }

    private void releaseUncached(PdfPageLayout page) {
        if (pageCache.get(page.getPageNumber()) != page) {
            page.release();
        }
    }

    /**
     * Closes this cache.
     */
    public void close() {
        this.pageCache = MapHelper.drainValues(pageCache, PdfPageLayout::release);
        source.reset();
    }

    public void setCachePages(boolean cachePages) {
        this.cachePages = cachePages;
    }

}
