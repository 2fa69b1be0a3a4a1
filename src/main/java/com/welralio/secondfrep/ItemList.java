package com.welralio.secondfrep;

import android.content.res.Resources;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;

public final class ItemList extends ArrayList<AppEntry> {
    public static final int NONE = 0;

    public long groupId;

    /**
     * Marks each enabled timed-wait section whose key has no ActionItem with the same id in
     * refList, and adds those sections to unmatch when it is given. The lists are raw-typed:
     * sections must hold AppEntry and refList must hold ActionItem, or the casts throw.
     */
    public static void collectUnmatched(ArrayList unmatch,
                                        ArrayList sections,
                                        ArrayList refList) {
        AppEntry linesection;
        boolean found;
        ActionItem refitem;

        if (sections != null && sections.size() > 0) {
            for (Object element : sections) {
                linesection = ((AppEntry)element);
                if (linesection != null && !linesection.isDisabled()) {
                    if (linesection.action != null && linesection.action.isTimedWait()) {
                        // timedwait
                        ControlTable.Control action = linesection.action;
                        if (action != null && action.isTimedWait()) {
                            long actionKey = action.memId;
                            found = false;
                            // A key of 0 or less never matches, so such timed waits are always
                            // reported as unmatched.
                            if (refList != null && actionKey > 0) {
                                for (Object el : refList) {
                                    refitem = (ActionItem) el;
                                    if (refitem != null && refitem.fileId == actionKey) {
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            // Bit 2 of width is used as an "unmatched" mark. It is always cleared
                            // first, so each call recomputes it and a stale mark from an earlier
                            // pass cannot survive.
                            linesection.width &= ~2;
                            if (!found)
                                linesection.width |= 2;

                            if (!found && unmatch != null) {
                                unmatch.add(linesection);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new list without the null and disabled lines, or null for a null input. When
     * locked is true, locked lines are replaced by blank entries that keep the id, title, orderKey
     * and startPage, with startRow reset to 0. All other lines are copied through the AppEntry
     * copy constructor.
     */
    public static ArrayList<AppEntry> copyList(ArrayList<AppEntry> list, boolean locked) {
        AppEntry line;
        AppEntry current;

        if (list == null)
            return null;

        final ArrayList<AppEntry> sectionList = new ArrayList<AppEntry>();

        for (int loop = 0, count = list.size(); loop < count; ++loop) {
            line = list.get(loop);
            if (line == null || line.isDisabled())
                continue;

            if (locked && line.isLocked()) {
                current = AppEntry.createBlank(5000, line.cursorId, line.title, false);
                current.orderKey = line.orderKey;
                current.startRow = 0;
                current.startPage = line.startPage;
                if (current.firstEntry != null) {
                    current.firstEntry.group = 0;
                    current.firstEntry.order = line.startPage;
                }
            }
            else
                current = new AppEntry(line);

            sectionList.add(current);
        }

        return sectionList;
    }

    /**
     * Counts entries that are neither null nor disabled. A null or empty list gives 0.
     */
    public static int countVisible(ArrayList<AppEntry> list) {
        int visibleNum = 0;

        if (list == null || list.size() <= 0)
            return 0;

        AppEntry line;
        for (int loop = 0, count = list.size(); loop < count; ++loop) {
            line = list.get(loop);
            if (line == null || line.isDisabled())
                continue;

            ++visibleNum;
        }

        return visibleNum;
    }

    /**
     * Returns null for null or empty input, and for text that ends right after its first ". ". A
     * line with no ". " is returned unchanged.
     */
    public static String validateNumbered(String line) {
        if (line == null || line.length() <= 0)
            return null;

        // check if line starts with "1. ", "2. ", etc. and has text after that
        int dotPos = line.indexOf(". ");
        if (dotPos < 0)
            return line;

        if (dotPos + 2 >= line.length())
            return null;

        return line;
    }

    /**
     * Only the first '.' counts. A dot at position 0, a dot as the last character, or no dot at
     * all gives "".
     */
    public static String textAfterDot(String line) {
        int dotPos;

        if (line == null || line.isEmpty())
            return "";

        dotPos = line.indexOf('.');
        if (dotPos <= 0 || dotPos + 1 >= line.length())
            return "";

        return line.substring(dotPos + 1).trim();
    }

    /**
     * Parses the text before the first '.'. For example, " 12. x" gives 12. A missing dot, a
     * leading dot, or non-numeric text gives defaultInt.
     */
    public static int parseLeadingInt(int defaultInt, String line) {
        String sub;
        int value;
        int dotPos;

        if (line == null || line.isEmpty())
            return defaultInt;

        dotPos = line.indexOf('.');
        if (dotPos <= 0)
            return defaultInt;

        sub = line.substring(0, dotPos).trim();
        if (sub == null || sub.isEmpty())
            return defaultInt;

        try {
            value = Integer.parseInt(sub);
        } catch (NumberFormatException ex) {
            value = defaultInt;
        }

        return value;
    }

    /**
     * The label is 1-based: index 0 gives "1. label". parseLeadingInt reads the same number back.
     */
    public static String numberedLabel(int index, String label) {
        return String.valueOf(index + 1) + ". " + label;
    }

    /**
     * depth is a running multiplier that carries over to later lines. Type 512 multiplies it, and
     * type 1024 divides it and clamps the result to at least 1. For example, displayMode values 3
     * then 2 (divide) leave the depth at 1. Marked lines are skipped before they can change the
     * depth.
     */
    public static int totalSize(ArrayList<AppEntry> list) {
        int depth = 1;
        int visibleSize = 0;

        if (list == null || list.size() <= 0)
            return 0;

        AppEntry line;
        for (int loop = 0, count = list.size(); loop < count; ++loop) {
            line = list.get(loop);
            if (line == null || line.isDisabled() || line.isMarked())
                continue;

            if (line.firstEntry != null) {
                switch (line.firstEntry.type) {
                    case 512:
                        depth *= line.firstEntry.displayMode;
                        break;

                    case 1024:
                        if (line.firstEntry.displayMode == 0)
                            depth = 1;
                        else
                            depth /= line.firstEntry.displayMode;
                        if (depth <= 0)
                            depth = 1;

                        break;
                }
            }

            if (line.action != null) {
                switch (line.action.type) {
                    case 1:
                    case 7:
                    case 12:
                        // For action types 1, 7 and 12 only rows count; types 0, 8 and 17 also
                        // count spans. Other types add nothing.
                        visibleSize += ((line.totalHeight) * depth);
                        break;

                    case 0:
                    case 8:
                    case 17:
                        visibleSize += ((line.spanCount + line.totalHeight) * depth);
                        break;
                }
            }
        }

        return visibleSize;
    }

    /**
     * Copies first so that the renumbering in addItems changes the copies and not the entries of
     * list.
     */
    public final int appendCopy(int curIndex, ItemList list) {
        int added = 0;
        if (list == null || list.size() <= 0)
            return 0;

        final ArrayList<AppEntry> blockList = copyList(list, false);
        added += addItems(blockList, curIndex);

        return added;
    }

    /**
     * Works in two passes. All orderKeys must be renumbered, with the old-to-new map complete,
     * before any links are remapped; doing both in one pass would leave forward links unmapped.
     * Duplicate old orderKeys keep only the last mapping. Null elements throw.
     */
    public final int addItems(ArrayList list, int curIndex) {
        int condition = 0;
        AppEntry line;
        int endCnt = 0;
        final SparseIntArray indexMap;

        if (list == null || list.size() <= 0)
            return 0;

        endCnt = list.size();
        indexMap = new SparseIntArray();

        for (int loop = 0; loop < endCnt; ++loop) {
            line = ((AppEntry)(list.get(loop)));
            // The old key is recorded before it is overwritten.
            indexMap.put(line.orderKey, curIndex + loop);
            line.orderKey = curIndex + loop;
        }

        for (int loop = 0; loop < endCnt; ++loop)
            AppEntry.remapIndices(((AppEntry)(list.get(loop))), indexMap);

        condition = 0;
        for (int loop = 0; loop < endCnt; ++loop) {
            add((AppEntry)(list.get(loop)));
            ++condition;
        }

        return condition;
    }

    /**
     * When refitem.count > 1, the result is wrapped in a start entry at order 0 and a closing
     * spacer. The start entry's startPage points one past the spacer. Returns 0 for an empty group
     * or a null res; a null group or refitem throws.
     */
    public final int buildSection(StrokeGroup group,
                                  ActionItem refitem,
                                  int curIndex,
                                  Resources res) {
        if (group.rows.size() <= 0 || res == null)
            return 0;

        int condition;
        AppEntry section, sectionStart;
        SearchEntry currentEntry, firstEntry;
        ControlTable.Control refAction;
        int loop;
        boolean needHeader = true;
        int blockIndex, groupIndex;

        final ItemList blockList = new ItemList();
        blockList.groupId = group.cursorId;
        if (refitem.count > 1) {
            sectionStart = AppEntry.createDetached(0, refitem.count, refitem.fileId, res.getString(R.string.block_start_format, res.getString(R.string.actionpage)));
            sectionStart.orderKey = 0;
            blockList.add(sectionStart);
            blockIndex = 1;
        }
        else {
            blockIndex = 0;
            sectionStart = null;
        }

        section = new AppEntry();
        final int entryCount = group.rows.size();
        for (loop = 0, groupIndex = 0; loop < entryCount; ++loop) {
            currentEntry = group.getRow(loop);
            if (currentEntry == null)
                continue;

            // insert a header entry before the first entry that needs one
            if (needHeader && currentEntry.isBasic()) {
                refAction = new ControlTable.Control();
                refAction.rowId = 0L;
                refAction.type = 0;
                refAction.reservedInt = 0;
                refAction.imgId = refitem.startPos;
                refAction.cls = refitem.className;
                refAction.pkg = refitem.packageName;
                if (currentEntry.isLocal() && refitem.attributes == 1) {
                    if (currentEntry.extraInfo != null)
                        refAction.reservedInt = currentEntry.extraInfo.startTime;
                }

                firstEntry = new SearchEntry();
                firstEntry.id = 0L;
                firstEntry.updatedAt = 0L;
                firstEntry.type = 8;
                firstEntry.flags = 0;
                firstEntry.num = groupIndex;
                firstEntry.group = 0;
                firstEntry.order = 0;
                firstEntry.displayMode = 1;
                firstEntry.name = refitem.name;
                firstEntry.extraInfo = null;
                firstEntry.extraData = null;
                firstEntry.item = refAction;

                section.addRow(firstEntry);
                section.startPage = 0;
                ++groupIndex;
                needHeader = false;
            }

            if (currentEntry.isLocal())
                currentEntry.flags = 16777216;

            currentEntry.num = groupIndex;
            section.addRow(currentEntry);
            ++groupIndex;
        }

        if (section.rows.size() > 0) {
            section.setNested(true);
            section.title = refitem.name;
            section.subtitle = refitem.className;
            section.caption = refitem.packageName;
            section.indexCsv = "";
            section.orderKey = blockIndex;
            section.kind = -1;

            // getEntry(0) is either the inserted header or the group's first non-null entry.
            if (section.getRow(0).isMediaItem())
                section.flags |= 3;

            blockList.add(section);
            ++blockIndex;
        }

        if (refitem.count > 1) {
            String text;

            text = res.getText(R.string.actionpage).toString();
            section = AppEntry.createSpacer(sectionStart.orderKey, refitem.count, refitem.fileId, res.getString(R.string.block_end_format, text));
            section.orderKey = blockIndex;
            // The start entry's startPage is set to the spacer's order + 1, the 1-based form used
            // for page links.
            sectionStart.startPage = blockIndex + 1;
            blockList.add(section);
        }

        condition = appendCopy(curIndex, blockList);

        return condition;
    }

    /**
     * Returns null when this list or the built group has no entries.
     */
    public final StrokeGroup buildGroup(HashMap<Long, StrokeGroup> hubs) {
        if (size() == 0)
            return null;

        final StrokeGroup group = new StrokeGroup();
        populateNodes(group, null, hubs, false);
        if (group.rows.size() == 0)
            return null;

        return group;
    }

    /**
     * Flattens the visible blocks into group and resolves their links to absolute positions.
     * Returns the flat position of refLine's first entry, or -1 when refLine is not among the
     * visible blocks. Returns -1 early for an empty list, before group.cursorId is set.
     */
    public final int populateNodes(StrokeGroup group,
                                   AppEntry refLine,
                                   HashMap<Long, StrokeGroup> hubs,
                                   boolean fromLoop) {
        if (size() == 0)
            return -1;

        group.cursorId = groupId;

        AppEntry line;
        SearchEntry currentEntry;
        SearchEntry entry;
        int loop;
        int index = 0;
        int savedIndex = -1;
        int entryIndex = 0;

        final ArrayList<AppEntry> visibleBlocks = new ArrayList<>();
        final SparseIntArray indexMap = new SparseIntArray();
        final HashMap<Long, Integer> hubLimits = new HashMap<>();
        final ArrayList<Long> hubIds = new ArrayList<>();

        for (int lineIndex = 0, count = size(); lineIndex < count; ++lineIndex) {
            line = get(lineIndex);
            // Blocks with a negative orderKey are dropped here and never get an index-map entry.
            // Links to them then resolve through the "not found" branches below.
            if (line == null || line.isDisabled() || line.orderKey < 0)
                continue;

            visibleBlocks.add(get(lineIndex));

            // The index map goes from a block's orderKey to the flat position of its first entry.
            // Targets are later written as that position + 1, so 0 stays free as "no explicit
            // target". For example, blocks of 2 and 3 entries with orderKeys 0 and 1 map to 0 and
            // 2, and the second block is referred to as 3.
            indexMap.put(line.orderKey, index);
            if (line == refLine)
                savedIndex = index;

            index += line.rows.size();
        }

        final int blockCount = visibleBlocks.size();
        for (int inc = 0; inc < blockCount; ++inc) {
            line = visibleBlocks.get(inc);
            final SearchEntry firstEntry = line.firstEntry;

            if (firstEntry != null)
                firstEntry.mask = line.pageNumber;

            final boolean locked = line.isLocked();
            final int entryCount = line.rows.size();

            if (locked) {
                int nextRowIndex;
                // The last block has no successor, so its fall-through target is 0.
                if (inc < blockCount - 1)
                    nextRowIndex = indexMap.get(visibleBlocks.get(inc + 1).orderKey) + 1;
                else
                    nextRowIndex = 0;

                // In locked blocks, positive entry targets are relative to the block. Adding the
                // block's own base + 1 turns them into absolute group targets.
                final int refValue = indexMap.get(line.orderKey) + 1;
                final boolean marked = line.isMarked();

                // If several entries are terminal, the last one is taken as the default exit. When
                // no entry is terminal, defaultIndex stays -1 and the zero-target rule below never
                // matches.
                int defaultIndex = -1;
                for (loop = 0; loop < entryCount; ++loop) {
                    currentEntry = line.rows.get(loop);
                    if (currentEntry != null && (currentEntry.isBasic() || currentEntry.isMediaItem()))
                        defaultIndex = loop;
                }

                for (loop = 0; loop < entryCount; ++loop) {
                    entry = new SearchEntry(line.rows.get(loop));

                    if (marked)
                        entry.setVisible(false);

                    if (fromLoop)
                        entry.name = numberedLabel(line.orderKey, line.title);
                    else if (entry.isMediaItem() && entry.item != null) {
                        entry.name = numberedLabel(line.orderKey, line.title);
                        entry.flags |= 2;
                    }
                    else if (entry.isBasic())
                        entry.name = numberedLabel(line.orderKey, line.title);

                    entry.num = entryIndex;
                    if (firstEntry == line.rows.get(loop)) {
                        entry.setFlag(line.isFlagged());
                        entry.setExtraValue(line.getLevel());
                    }

                    if (entry.isMediaItem() && entry.item != null && entry.item.type == 8) {
                        entry.order = 0;
                        entry.group = 0;
                    }
                    else if (entry.isMediaItem() && entry.item != null && entry.item.isTimedWait()) {
                        // Each hub key is collected once, in order of first use. The hubs are
                        // appended in that same order.
                        if (!hubIds.contains(entry.item.memId))
                            hubIds.add(Long.valueOf(entry.item.memId));

                        final ControlTable.Control hubAction = entry.item;
                        int limit = hubAction.reservedInt;
                        // The smallest non-zero repeat limit across the unmarked timed-wait
                        // entries for a hub wins. Marked entries and zero limits never tighten it.
                        if (!marked && limit != 0) {
                            final Integer previous = hubLimits.get(hubAction.memId);
                            if (previous != null)
                                limit = Math.min(limit, previous.intValue());

                            hubLimits.put(entry.item.memId, limit);
                        }

                        if (line.startRow > 0) {
                            if (indexMap.get(line.startRow - 1, -1) >= 0)
                                entry.group = indexMap.get(line.startRow - 1) + 1;
                            else
                                entry.group = 0;
                        }
                        else
                            entry.group = line.startRow;

                        if (line.startPage > 0) {
                            if (indexMap.get(line.startPage - 1, -1) >= 0)
                                entry.order = indexMap.get(line.startPage - 1) + 1;
                            else
                                entry.order = -1;
                        }
                        else
                            entry.order = line.startPage;
                    }
                    else {
                        // Target codes used here: a positive value is relative; -1 means follow
                        // startPage; -3, or 0 on the default exit, means follow startRow. startRow
                        // and startPage are 1-based orderKeys, and 0 means the next block.
                        if (entry.group > 0)
                            entry.group += refValue;
                        else if (entry.group == -1) {
                            if (line.startPage == 0)
                                entry.group = nextRowIndex;
                            else if (line.startPage > 0) {
                                if (indexMap.get(line.startPage - 1, -1) >= 0)
                                    entry.group = indexMap.get(line.startPage - 1) + 1;
                                else
                                    entry.group = -1;
                            }
                            else
                                entry.group = line.startPage;
                        }
                        else if ((entry.group == -3)
                                || ((entry.group == 0) && (defaultIndex == loop))) {
                            if (line.startRow == 0)
                                entry.group = nextRowIndex;
                            else if (line.startRow > 0) {
                                if (indexMap.get(line.startRow - 1, -1) >= 0)
                                    entry.group = indexMap.get(line.startRow - 1) + 1;
                                else
                                    entry.group = 0;
                            }
                            else
                                entry.group = line.startRow;
                        }

                        // The else target uses the same rules as the next target just above, so
                        // the two branches must be kept in step.
                        if (entry.order > 0)
                            entry.order += refValue;
                        else if (entry.order == -1) {
                            if (line.startPage == 0)
                                entry.order = nextRowIndex;
                            else if (line.startPage > 0) {
                                if (indexMap.get(line.startPage - 1, -1) >= 0)
                                    entry.order = indexMap.get(line.startPage - 1) + 1;
                                else
                                    entry.order = -1;
                            }
                            else
                                entry.order = line.startPage;
                        }
                        else if ((entry.order == -3)
                                || ((entry.order == 0) && (defaultIndex == loop))) {
                            if (line.startRow == 0)
                                entry.order = nextRowIndex;
                            else if (line.startRow > 0) {
                                if (indexMap.get(line.startRow - 1, -1) >= 0)
                                    entry.order = indexMap.get(line.startRow - 1) + 1;
                                else
                                    entry.order = 0;
                            }
                            else
                                entry.order = line.startRow;
                        }
                    }

                    group.addRow(entry);
                    ++entryIndex;
                }
            } // locked entry
            else if ((line.action != null)
                        && (line.action.type == 18)) {
                ArrayList<Integer> indexList;

                // The index list is positional, one value per entry. Entries beyond its length get
                // nextIndex 0.
                indexList = AppEntry.parseIndexList(line);

                for (loop = 0; loop < entryCount; ++loop) {
                    entry = new SearchEntry(line.rows.get(loop));

                    entry.setVisible(!line.isMarked());
                    if (fromLoop)
                        entry.name = numberedLabel(line.orderKey, line.title);
                    else if (entry.isMediaItem() && entry.item != null) {
                        entry.name = numberedLabel(line.orderKey, line.title);
                        entry.flags |= 2;
                    }
                    else if (entry.isBasic())
                        entry.name = numberedLabel(line.orderKey, line.title);

                    entry.num = entryIndex;
                    if (firstEntry == line.rows.get(loop)) {
                        entry.setFlag(line.isFlagged());
                        entry.setExtraValue(line.getLevel());
                    }
                    boolean isFirst = (firstEntry == line.rows.get(loop));
                    boolean isLast = (loop == entryCount - 1);

                    // Flag 0x100 marks the block's first entry and 0x200 its last entry. Both are
                    // cleared on every other entry because the copied action may still carry them.
                    if (entry.isMediaItem() && entry.item != null) {
                        if (isFirst)
                            entry.item.flag |= 0x100;
                        else
                            entry.item.flag &= ~0x100;

                        if (isLast)
                            entry.item.flag |= 0x200;
                        else
                            entry.item.flag &= ~0x200;
                    }

                    if ((indexList != null) && (loop < indexList.size())) {
                        int row = indexList.get(loop).intValue();
                        // a link back to this same block counts as "next block"
                        if (row - 1 == line.orderKey)
                            row = 0;

                        if (row > 0) {
                            int found = indexMap.get(row - 1, -1);
                            if (found >= 0)
                                entry.group = found + 1;
                            else
                                entry.group = -1;
                        }
                        else if (row == 0) {
                            // Row 0 on the last block has no next block, so it becomes -3.
                            if (inc < blockCount - 1)
                                entry.group = indexMap.get(visibleBlocks.get(inc + 1).orderKey) + 1;
                            else
                                entry.group = -3;
                        }
                        else
                            entry.group = row;
                    }
                    else {
                        entry.group = 0;
                    }

                    // Only the last entry gets the startPage exit. Earlier entries get elseIndex
                    // 0.
                    if (isLast) {
                        if (line.startPage > 0) {
                            if (indexMap.get(line.startPage - 1, -1) >= 0)
                                entry.order = indexMap.get(line.startPage - 1) + 1;
                            else
                                entry.order = -1;
                        }
                        else
                            entry.order = line.startPage;
                    }
                    else
                        entry.order = 0;

                    group.addRow(entry);
                    ++entryIndex;
                }
            }
            else {
                boolean hasMessageChild = false;

                // A type-0 block with an active child gets zero targets on its first and last
                // entries, so flow stays inside the block.
                if (line.action != null
                        && line.action.type == 0
                        && line.hasActiveChild())
                    hasMessageChild = true;

                for (loop = 0; loop < entryCount; ++loop) {
                    entry = new SearchEntry(line.rows.get(loop));

                    entry.setVisible(!line.isMarked());
                    if (fromLoop)
                        entry.name = numberedLabel(line.orderKey, line.title);
                    else if (entry.isMediaItem() && entry.item != null) {
                        entry.name = numberedLabel(line.orderKey, line.title);
                        entry.flags |= 2;
                    }
                    else if (entry.isBasic())
                        entry.name = numberedLabel(line.orderKey, line.title);

                    entry.num = entryIndex;
                    if (firstEntry == line.rows.get(loop)) {
                        entry.setFlag(line.isFlagged());
                        entry.setExtraValue(line.getLevel());
                    }

                    if (firstEntry == line.rows.get(loop)
                            || (hasMessageChild && loop == entryCount - 1)) {
                        if (entry.isMediaItem() && entry.item != null && entry.item.type == 0) {
                            if (hasMessageChild) {
                                entry.order = 0;
                                entry.group = 0;
                            }
                            else if (line.startRow > 0) {
                                if (indexMap.get(line.startRow - 1, -1) >= 0)
                                    entry.group = entry.order = indexMap.get(line.startRow - 1) + 1;
                                else {
                                    entry.order = 0;
                                    entry.group = 0;
                                }
                            }
                            else {
                                entry.order = line.startRow;
                                entry.group = line.startRow;
                            }
                        }
                        else if (entry.isMediaItem() && entry.item != null && entry.item.type == 8) {
                            entry.order = 0;
                            entry.group = 0;
                        }
                        else {
                            if (line.startRow > 0) {
                                if (indexMap.get(line.startRow - 1, -1) >= 0) {
                                    int target = indexMap.get(line.startRow - 1);
                                    entry.group = target + 1;
                                    // For a first entry of type 1024, the jump goes one entry
                                    // further into the target block, past its first entry.
                                    if (firstEntry.type == 1024)
                                        entry.group = target + 2;
                                }
                                else
                                    entry.group = 0;
                            }
                            else
                                entry.group = line.startRow;

                            if (line.startPage > 0) {
                                if (indexMap.get(line.startPage - 1, -1) >= 0)
                                    entry.order = indexMap.get(line.startPage - 1) + 1;
                                else
                                    entry.order = -1;
                            }
                            else
                                entry.order = line.startPage;
                        }
                    }

                    group.addRow(entry);
                    ++entryIndex;
                }
            }
        }

        // append the referenced hub groups after the main entries
        final int hubCount = hubIds.size();
        if (hubCount > 0 && hubs != null) {
            // Only the last terminal entry of the main list is touched. A zero next or else target
            // there becomes -3 so that flow does not fall into the hub entries appended after it;
            // targets that are already set are left alone.
            for (loop = group.rows.size() - 1; loop >= 0; --loop) {
                currentEntry = group.getRow(loop);
                if (currentEntry == null || !(currentEntry.isBasic() || currentEntry.isMediaItem()))
                    continue;

                if (currentEntry.group == 0)
                    currentEntry.group = -3;
                if (currentEntry.order == 0)
                    currentEntry.order = -3;

                break;
            }

            final HashMap<Long, Integer> hubPositions = new HashMap<>();
            for (int pos = 0; pos < hubCount; ++pos) {
                final Long hubKey = hubIds.get(pos);
                final long hubId = hubKey;
                final StrokeGroup hubGroup = hubs.get(hubKey);
                // Hubs with id <= 0, or with no group or no entries, get no header. Timed waits
                // that point at them are given displayMode -1 below.
                if (hubId > 0L && hubGroup != null && hubGroup.rows.size() > 0) {
                    entry = new SearchEntry(9, null);
                    entry.name = "HUB" + hubId;
                    entry.num = entryIndex;
                    group.addRow(entry);
                    hubPositions.put(hubKey, entryIndex);
                    ++entryIndex;

                    int listIndex;
                    if (hubLimits.get(hubKey) != null)
                        listIndex = hubLimits.get(hubKey);
                    else
                        listIndex = 0;

                    int startIndex = entryIndex;
                    int terminalIndex = -1;
                    for (int itemIndex = 0; itemIndex < hubGroup.rows.size(); ++itemIndex) {
                        entry = new SearchEntry(hubGroup.getRow(itemIndex));
                        entry.num = startIndex;
                        entry.setFlag(false);

                        if ((entry.isBasic() || entry.isMediaItem())) {
                            final int code = entry.extra;
                            // The member code is rewritten only when it is non-zero and the hub's
                            // limit fits a signed byte. A limit of 0 gives the low byte plus
                            // 65536; any other limit goes into the bits above the low byte plus
                            // 32768. For example, limit 3 and code 0x1A5 give 3*256 + 0xA5 + 32768
                            // = 33701.
                            if (code != 0 && listIndex >= -128 && listIndex <= 127) {
                                if (listIndex == 0)
                                    entry.extra = (code & 0xff) + 65536;
                                else
                                    entry.extra = listIndex * 256 + ((code & 0xff) + 32768);
                            }

                            terminalIndex = startIndex;
                        }

                        if (entry.isMediaItem() && entry.item != null
                                && entry.item.type == 8) {
                            entry.order = 0;
                            entry.group = 0;
                        }
                        else {
                            // Relative hub targets are shifted by entryIndex, the position of the
                            // hub's first copied entry, because hub targets count from that entry.
                            // A "-1" target becomes -2 so it stays distinct from the main list's
                            // -1.
                            if (entry.group > 0)
                                entry.group += entryIndex;
                            else if (entry.group == -1)
                                entry.group = -2;

                            if (entry.order > 0)
                                entry.order += entryIndex;
                            else if (entry.order == -1)
                                entry.order = -2;
                        }

                        group.addRow(entry);
                        ++startIndex;
                    }

                    // terminalIndex is a position in the combined group, so the bounds check is
                    // against group.rows rather than hubGroup.
                    if (terminalIndex >= 0 && terminalIndex < group.rows.size()) {
                        entry = group.getRow(terminalIndex);
                        if (entry.group == 0)
                            entry.group = -3;
                        if (entry.order == 0)
                            entry.order = -3;
                    }

                    // The hub's own entries advance startIndex, so the next hub header comes right
                    // after them.
                    entryIndex = startIndex;
                }
            }

            // point each timed-wait entry at the position of its hub header
            for (loop = 0; loop < group.rows.size(); ++loop) {
                entry = group.getRow(loop);
                if (entry == null)
                    continue;

                if (entry.item != null && entry.item.isTimedWait()) {
                    final Integer position = hubPositions.get(entry.item.memId);
                    if (position != null)
                        entry.displayMode = position;
                    else
                        entry.displayMode = -1;
                }
            }

            return savedIndex;
        }

        return savedIndex;
    }
}
