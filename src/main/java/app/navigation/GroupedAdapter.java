package app.navigation;

import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.shared.util.BCLog;

import java.util.Arrays;

/**
 * RecyclerView.Adapter that provides 2-level, tree like object access.
 */
public abstract class GroupedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  public static final BCLog log = BCLog.uiLog;

  /**
   * This is true while this class sends its own range reports. The offsets are already shifted
   * then, so the observer must not shift them again.
   */
  public boolean changingStructure = false;

  public GroupedAdapter() {
    this(false);
  }

  public GroupedAdapter(boolean hasStableIds) {
    super();
    setHasStableIds(hasStableIds);
    registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
          log.verbose(GroupedAdapter.this, "wholesale change invalidating cached group positions");
        }
        // Dropping the cache makes the next ensureOffsets() rebuild it from getGroupCount and
        // getChildCount.
        groupOffsets = null;
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        if (changingStructure) {
          if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
            log.verbose(GroupedAdapter.this, "ignoring onItemRangeInserted during structural group change");
          }
          return;
        }
        // Update any group offset accounting
        int group = resolvePosition(positionStart).first;
        shiftOffsets(group, itemCount);

        if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
          log.verbose(GroupedAdapter.this, "onItemRangeInserted", itemCount, "children in group", group);
        }
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        if (changingStructure) {
          if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
            log.verbose(GroupedAdapter.this, "ignoring onItemRangeRemoved during structural group change");
          }
          return;
        }
        // Update any group offset accounting
        int group = resolvePosition(positionStart).first;
        shiftOffsets(group, -itemCount);

        if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
          log.verbose(GroupedAdapter.this, "onItemRangeRemoved", itemCount, "children in group", group);
        }
      }

    });
  }

  /**
   * Define the number of top-level groups the adapter should display.
   */
  public abstract int getGroupCount();

  /**
   * Define the number of child items the adapter should display for the given group.
   */
  public abstract int getChildCount(int group);

  /**
   * Return a valid view type for the given group number and child offset.
   */
  public abstract int getChildViewType(int group, int child);

  /**
   * Bind the ViewHolder instance to the specific child view, identified by its group and child number/offset.
   */
  public abstract void onBindChildViewHolder(VH vh, int group, int child);

  /**
   * Cached storage for flattened index to hierarchical index calculations
   */
  public int[] groupOffsets;

  /**
   * groupOffsets[i] is the flat position of group i's first child, and the last entry is the
   * total. For child counts 2, 0, 3 it holds [0, 2, 2, 5].
   */
  public final void ensureOffsets() {
    if (groupOffsets != null) {
      return;
    }
    groupOffsets = new int[getGroupCount() + 1];
    groupOffsets[0] = 0;
    for (int i = 0; i < groupOffsets.length - 1; i++) {
      groupOffsets[i + 1] = groupOffsets[i] + getChildCount(i);
    }
  }

  @Override
  public int getItemCount() {
    ensureOffsets();
    // With no groups the array is [0], so the total is 0.
    return groupOffsets[groupOffsets.length - 1];
  }

  @Override
  public int getItemViewType(int position) {
    Pair<Integer, Integer> hierarchicalPosition = resolvePosition(position);
    return getChildViewType(hierarchicalPosition.first, hierarchicalPosition.second);
  }

  @Override
  public void onBindViewHolder(VH vh, int position) {
    Pair<Integer, Integer> hierarchicalPosition = resolvePosition(position);
    onBindChildViewHolder(vh, hierarchicalPosition.first, hierarchicalPosition.second);
  }

  /**
   * Determine the appropriate group offset and position for flat position.
   *
   * @return (group, data) tuple
   */
  public Pair<Integer, Integer> resolvePosition(int flatPosition) {
    ensureOffsets();
    // With [0, 2, 2, 5], position 3 is not found; the insertion point is 3, so group = 3 - 1 = 2
    // and the child is 3 - 2 = 1. Position 1 gives group 0, child 1.
    int searchResult = Arrays.binarySearch(groupOffsets, flatPosition);
    if (searchResult >= 0) { // List of groups contains offset, (first child in group)
      // A hit on a duplicated offset moves forward past empty groups: position 2 ends at group 2,
      // child 0. Positions must be from 0 to total - 1. The total itself would read past the
      // array, and a negative value gives group -2.
      while (groupOffsets[searchResult + 1] == flatPosition) { // Skip empty groups
        searchResult++;
      }
      return Pair.create(searchResult, 0); // Start of indexed group
    }

    // List of offsets includes insertion-point for position (inverse of offset)
    int group = -searchResult - 2; // Index before point (containing group)
    int offset = flatPosition - groupOffsets[group]; // Get child offset
    return Pair.create(group, offset); // Return tuple
  }

  /**
   * Define and return the RecyclerView position for the given group number and child number/offset.
   */
  public int getFlatPosition(int group, int child) {
    ensureOffsets();
    // The child index is not checked against the group's size.
    return groupOffsets[group] + child;
  }

  /**
   * Notify any registered observers that the group at <code>group</code> and its associated children have been updated.
   * <p>
   * The group's items are reported as changed, and any difference in its child count as inserted or removed items.
   */

  @SuppressWarnings("UnusedDeclaration")
  public final void notifyGroupChanged(int group) {
    if (groupOffsets == null) {
      log.warn(this, "notifyGroupChanged(" + group + ") called before the current data set has been rendered; ignoring.");
      return;
    }
    // The old size comes from the cached offsets and the new size from getChildCount. Growing
    // group 0 from 2 to 4 in [0, 2, 2, 5] gives [0, 4, 4, 7], reports 2 changed at 0 and 2
    // inserted at 2.
    final int startPosition = groupOffsets[group];
    int endPosition = groupOffsets[group + 1];
    int previousCount = endPosition - startPosition;
    int newCount = getChildCount(group);
    final int difference = newCount - previousCount;
    // Don't change positions
    if (difference == 0) {
      notifyItemRangeChanged(startPosition, newCount);
    } else {
      shiftOffsets(group, difference); // Shift the offsets of the groups after this one
      try {
        changingStructure = true;
        if (difference > 0) {
          // Additional positions
          notifyItemRangeChanged(startPosition, previousCount); // Adjust previous set
          notifyItemRangeInserted(startPosition + previousCount, difference);
        } else {
          // Become fewer positions
          notifyItemRangeChanged(startPosition, newCount); // Adjust new set
          notifyItemRangeRemoved(startPosition + newCount, -difference);
        }
      } finally {
        changingStructure = false;
      }
    }
  }

  /**
   * Notify any registered observers that the group at <code>group</code> has been newly inserted.
   */
  public final void notifyGroupInserted(int group) {
    notifyGroupRangeInserted(group, 1);
  }

  /**
   * Notify any registered observers that the currently reflected <code>itemCount</code> groups starting at <code>positionStart</code> have been newly inserted.
   * The groups previously located at <code>positionStart</code> and beyond can now be found starting at position <code>positionStart + itemCount</code>.
   * <p>
   * This is a structural change event. Representations of other existing items in the data set are still considered up to date and will not be rebound, although their positions may be altered.
   *
   * @param positionStart Position of the first group that was inserted.
   * @param itemCount     Number of groups inserted.
   */
  public final void notifyGroupRangeInserted(int positionStart, int itemCount) {
    // getChildCount must already reflect the new groups. Inserting one 3-child group at 1 into [0,
    // 2, 5] copies to [0, 2, 0, 5], fills in 5, then shifts to [0, 2, 5, 8].
    int[] oldOffsets = groupOffsets;
    if (groupOffsets == null) {
      log.warn(this, "notifyGroupRangeInserted(" + positionStart + ", " + itemCount + ") called before the current data set has been rendered; ignoring.");
      return;
    }

    final int startPosition = groupOffsets[positionStart];
    int[] newOffsets = new int[groupOffsets.length + itemCount];
    System.arraycopy(groupOffsets, 0, newOffsets, 0, positionStart + 1);
    // Inserting after the last group leaves no tail to copy.
    if (positionStart < groupOffsets.length - 1) {
      System.arraycopy(groupOffsets, positionStart + 1, newOffsets, positionStart + 1 + itemCount,
          groupOffsets.length - positionStart - 1);
    }
    groupOffsets = newOffsets;

    int adjustedCount = 0;
    for (int index = 0; index < itemCount; ++index) {
      int childCount = getChildCount(positionStart + index);
      groupOffsets[positionStart + index + 1] = groupOffsets[positionStart + index] + childCount;
      adjustedCount += childCount;
    }

    shiftOffsets(positionStart + itemCount, adjustedCount);

    if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
      log.verbose(this, "Inserting", itemCount, "groups at", positionStart, "with", adjustedCount, "total children");
      log.verbose("before:", Arrays.toString(oldOffsets));
      log.verbose("after: ", Arrays.toString(groupOffsets));
    }

    try {
      changingStructure = true;
      notifyItemRangeInserted(startPosition, adjustedCount);
    } finally {
      changingStructure = false;
    }
  }

  /**
   * Analogous to <code>notifyItemRangeRemoved(int, int)</code>.
   * <p>
   * Notify any registered observers that the <code>itemCount</code> groups previously located at <code>positionStart</code> have been removed from the data set.
   * The groups previously located at and after <code>positionStart + itemCount</code> may now be found at <code>oldPosition - itemCount</code>.
   * <p>
   * This is a structural change event.
   * Representations of other existing items in the data set are still considered up to date and will not be rebound, although their positions may be altered.
   *
   * @param positionStart Previous position of the first group that was
   *                      removed.
   * @param itemCount     Number of groups removed.
   */
  public final void notifyGroupRangeRemoved(int positionStart, int itemCount) {
    int[] oldOffsets = groupOffsets;
    if (groupOffsets == null) {
      log.warn(this, "notifyGroupRangeRemoved(" + positionStart + ", " + itemCount + ") called before the current data set has been rendered; ignoring.");
      return;
    }
    final int startPosition = groupOffsets[positionStart];
    // The child count is read before the array shrinks. Removing group 1 from [0, 2, 5, 8] removes
    // 3 children and leaves [0, 2, 5].
    final int visibleChildCount = groupOffsets[positionStart + itemCount] - startPosition;
    int[] newOffsets = new int[groupOffsets.length - itemCount];
    System.arraycopy(groupOffsets, 0, newOffsets, 0, positionStart + 1);
    if (positionStart + itemCount < groupOffsets.length - 1) {
      System.arraycopy(groupOffsets, positionStart + itemCount + 1, newOffsets, positionStart + 1,
          newOffsets.length - positionStart - 1);
    }
    groupOffsets = newOffsets;

    shiftOffsets(positionStart, -visibleChildCount);
    if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
      log.verbose(this, "Removing", itemCount, "groups at", positionStart, "with", visibleChildCount, "total children");
      log.verbose("before:", Arrays.toString(oldOffsets));
      log.verbose("after: ", Arrays.toString(groupOffsets));
    }
    try {
      changingStructure = true;
      notifyItemRangeRemoved(startPosition, visibleChildCount);
    } finally {
      changingStructure = false;
    }
  }

  /**
   * Notify any registered observers that the group reflected at <code>group</code> has been removed.
   * <p>
   * This is a structural change event.
   * Representations of other existing items in the data set are still considered up to date and will not be rebound, although their positions may be altered.
   *
   * @param group Previous position of the first group that was removed.
   */
  public final void notifyGroupRemoved(int group) {
    notifyGroupRangeRemoved(group, 1);
  }

  /**
   * Only entries after region move, because that group's own start stays put. groupOffsets must be
   * non-null.
   */
  public final void shiftOffsets(int region, int difference) {
    for (int i = region + 1; i < groupOffsets.length; i++) {
      groupOffsets[i] += difference;
    }
  }
}
