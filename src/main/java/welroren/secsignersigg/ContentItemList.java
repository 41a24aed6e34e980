package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * List of content items to be signed. 
 */
public class ContentItemList {
	
	public static boolean isEmptyList(ContentItemList ciList) {
		if (ciList == null)
			return true;
		// A list object whose items are null counts as empty.
		return CollectionUtils.isEmpty((Collection) ciList.items);
	}
	
	public static int sizeOf(ContentItemList ciList) {
		if (ciList == null)
			return 0;
		return CollectionUtils.size((Collection) ciList.items);
	}

	public static boolean isFilteredList(ContentItemList ciList) {
		if (ciList == null)
			return false;
		else
			return ciList.isSignedOnly();
	}
	
	public static ContentItem[] toItemArray(ContentItemList ciList) {
		if (isEmptyList(ciList)) {
			// An empty or null list gives null, not an empty array.
			return null;
		}
		
		// for signed only documents use a filter
		if (ciList.isSignedOnly()) {
			// In signed-only mode, only the items marked as signed are kept.
			Stream<ContentItem> filteredStream = ciList.items.stream().filter(ContentItem::isSigned);
			return filteredStream.toArray(ContentItem[]::new);
		}
		// otherwise return all items
		return ciList.items.toArray(new ContentItem[0]);
	}
	/**
	 * Returns the input list itself when there is nothing to add, and otherwise a new list. The
	 * signedOnly flag is carried over.
	 */
	public static ContentItemList append(ContentItemList ciList, List<ContentItem> itemList) {
		if (CollectionUtils.isEmpty((Collection) itemList))
			return ciList;
		else if (ciList == null)
			return fromList(itemList);
		
		// merge the item lists and create a new one
		Stream<ContentItem> stream = Stream.concat(ciList.ensureItems().stream(), itemList.stream());
		ContentItemList newCiList = fromList(stream.collect(Collectors.toList()));
		// copy data from existing list
		newCiList.setSignedOnly(ciList.isSignedOnly());

		return newCiList;
	}
	
	public static ContentItemList fromList(List<ContentItem> itemList) {
		return new ContentItemList(itemList);
	}

	private boolean signedOnly; // used to filter the documents to be signed
	
	/**
	 * Items are created lazily and may be null until ensureItems runs.
	 */
	List<ContentItem> items;

	public ContentItemList() {
		super();
	}
	
	public ContentItemList(List<ContentItem> items) {
		super();
		this.addAllItems(items);
	}
	
	public ContentItemList(ContentItem contentItem) {
		super();
		this.addItem(contentItem);
	}
	
	/**
	 * 
	 * @return list of items if they exist, otherwise this method creates a new empty list 
	 */
	private final List<ContentItem> ensureItems() {
		if (items == null) {
			items = new ArrayList<ContentItem>();
		}
		return items;
	}
	
	/**
	 * Add items of a existing list.
	 * @param itemList 
	 */
	public void addAllItems(List<ContentItem> itemList) {
		// A null itemList fails in addAll.
		ensureItems().addAll(itemList);
	}
	
	public void addItem(ContentItem contentItem) {
		ensureItems().add(contentItem);
	}

	public List<ContentItem> getItems() {
		return ensureItems();
	}

	public boolean isSignedOnly() {
		return signedOnly;
	}

	public void setSignedOnly(boolean signedOnly) {
		this.signedOnly = signedOnly;
	}
	
}
