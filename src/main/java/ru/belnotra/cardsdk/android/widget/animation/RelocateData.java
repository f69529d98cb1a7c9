/*
 * Holds one card-movement animation: a set of relocation items kept sorted by each item's index,
 * plus the shared settings of type, rotation direction, z-ordering and start offset. The
 * controller, animate action and pause flag are transient, so only the items and the plain
 * settings survive serialization. The copy constructor shares or duplicates the item set, and
 * update() re-sorts the set after item indices have changed.
 */
package ru.belnotra.cardsdk.android.widget.animation;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.game.GameManager;

public class RelocateData implements Serializable {
	
	private static final long serialVersionUID = 7737027295402417266L;

	public static final int TYPE_FLY = 0;
	
	public static final int TYPE_ROTATE = 1;
	
	public static final int CLOCKWISE = 1;
	
	public static final int ANTICLOCKWISE = 2;
	
	public static final int ORDERING_START_BOTTOM = 1;
	
	public static final int ORDERING_END_BOTTOM = 2;
	
	public static final int ORDERING_BOTTOM = 3;
	
	public transient GameScreenController gsc;
	
	public transient GameManager.AnimateAction animateAction;
	
	public TreeSet<RelocateItem> relocateItems;
	
	/**
	 * Field initializers do not run on deserialization, so after reading an instance back this
	 * flag is false and gsc and animateAction are null.
	 */
	public transient boolean hasPauseThread = true;
	
	public int startOffset = -1;
	
	public int type;
	
	public int rotationDirection;
	
	public int zOrdering;
	
	public RelocateData() {
		this(RelocateData.TYPE_FLY);
	}
	
	public RelocateData(int type) {
		this.type = type;
		relocateItems = createRelocateItems();
	}
	
	/**
	 * With isDeep false both objects share one TreeSet, so adding to either changes both. With
	 * isDeep true each item is copied into a new set, and a null source set leaves relocateItems
	 * null.
	 */
	public RelocateData(RelocateData relocateData, boolean isDeep) {
		gsc = relocateData.gsc;
		animateAction = relocateData.animateAction;
		hasPauseThread = relocateData.hasPauseThread;
		type = relocateData.type;
		rotationDirection = relocateData.rotationDirection;
		startOffset = relocateData.startOffset;
		zOrdering = relocateData.zOrdering;
		
		if (isDeep == false) {
			relocateItems = relocateData.relocateItems;
		} else if (relocateData.relocateItems != null) {
			relocateItems = createRelocateItems();
			Iterator<RelocateItem> i = relocateData.relocateItems.iterator();
			while (i.hasNext()) {
				RelocateItem relocateItem = i.next();
				relocateItems.add(new RelocateItem(relocateItem, isDeep));
			}
		}
	}
	
	/**
	 * A TreeSet places each element once, on insertion. If an item's index changed after it was
	 * added, its position is stale. Re-adding every item into a fresh set sorts by current
	 * indices: items with indices 2 and 5 that become 7 and 5 come out as 5, 7.
	 */
	public void update() {
		TreeSet<RelocateItem> temp = createRelocateItems();
		temp.addAll(relocateItems);
		relocateItems = temp;
	}
	
	private TreeSet<RelocateItem> createRelocateItems() {
		return new TreeSet<RelocateItem>(new RelocateItemComparator());
	}
	
	/**
	 * The result is 0 only for the same object, since RelocateItem keeps Object.equals. Distinct
	 * items with equal index compare as 1, so two items with index 3 both stay in the set and the
	 * later one sorts after the earlier.
	 */
	private class RelocateItemComparator 
		implements Serializable, Comparator<RelocateItem> {

		private static final long serialVersionUID = -6952741723511561526L;

		@Override
		public int compare(RelocateItem a, RelocateItem b) {
			if (a.equals(b)) {
				return 0;
			}
			
	        if (a.index < b.index) {
	        	return -1;
	        } else {
	        	return 1;
	        }
		}
		
	}
}
