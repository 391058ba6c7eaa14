/*
 * Keeps a contact list grouped by status and a filtered view of it, and paints the rows of that
 * view that fit on screen. allEntries holds online, busy, away and offline entries, then entries
 * with a null status, in that order, and insertSorted keeps each group sorted by lower-cased
 * display name. Four counters hold the group sizes, so setUserStatus can work out the slice where
 * a new entry belongs. findEntries is either the same Vector as allEntries or, while search text
 * is set, a separate Vector that updateFindEntries builds with its own four group counters.
 * topIndex and bottomIndex bound the rows shown, and the inherited focus index is an offset from
 * topIndex; deleteUser, setUserStatus, keyPressed and updateFindEntries adjust them, then repaint
 * and refresh the screen commands.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class UserListPanel
    extends BasePanel
{
    /**
     * Gives access to the midlet screen (command updates and command count), the registration
     * state, the event service and the service registry.
     */
    private UiManager manager;
    /**
     * Checked for extra height when sizing the content, and in paint to choose each row's icon by
     * whether its tab is a media channel.
     */
    private TabList tabLayout;
    /**
     * Source of the highlighted colours returned by getBackgroundColor and getForegroundColor.
     */
    private final Display display;

    /**
     * Every entry, in group order (online, busy, away, offline, null status), each group sorted by
     * lower-cased display name; it is public, so other code reads it directly.
     */
    public Vector allEntries;
    /**
     * Either the same object as allEntries (no search text) or a filtered copy in the same order;
     * paint, focus and scrolling all index into this Vector.
     */
    private Vector findEntries;

    private Font normalFont;
    private Font focusFont;

    /**
     * Pixels added to the default font height to get one row's height.
     */
    private int extraSpacing = 2;

    /**
     * First row of findEntries in the window, inclusive; bottomIndex is the last, and both are
     * normally reset together through updateLocationIndexes.
     */
    private int topIndex = 0;
    private int bottomIndex = 1;

    /**
     * Height counted per drawn row in paint; it comes from the default font, not from normalFont
     * or focusFont.
     */
    private int itemHeight;

    /**
     * Group sizes within allEntries. Each group starts at the sum of the sizes before it; with 3
     * online, 2 busy and 4 away, the away slice is [5, 9) and offline starts at 9.
     */
    private int onlineCount = 0;
    /**
     * The same group sizes, but for findEntries; rebuilt by updateFindEntries, raised by
     * setUserStatus only when findEntries is a separate Vector, and lowered by deleteUser.
     */
    private int onlineFindCursor = 0;

    private int busyCount = 0;
    private int busyFindCursor = 0;

    private int awayCount = 0;
    private int awayFindCursor = 0;

    private int offlineCount = 0;
    private int offlineFindCursor = 0;

    /**
     * Its text is the live filter that setUserStatus applies to new or changed entries and that
     * keyPressed checks on an empty result.
     */
    private TextField searchField;
    private int savedTopIndex;
    private int savedBottomIndex;
    private FringMidlet midlet;
    /**
     * Vertical space taken above the list: the midlet's title height plus 4 pixels.
     */
    private int contentOffset;
    /**
     * Focus offset kept for callers through storeFocusIndex and getStoredFocusIndex; nothing else
     * in the class reads it.
     */
    private int storedFocusIndex = 0;
    /**
     * Stays true until a setUserStatus call reaches its end; while true, that call may send the
     * registration event and always refreshes commands once.
     */
    private boolean firstIncomingUser = true;
    /**
     * True until the user presses UP or DOWN; while true, updateCursorsAndRepaint pins the window
     * to row 0 instead of shifting it around inserts.
     */
    private boolean atTop = true;
    private static Image[] statusIcons = null;

    public UserListPanel(String aTitle,
                         Display aDisplay,
                         TextField searchField,
                         int aMaxNumUsers,
                         UiManager aUiManager,
                         TabList aTabLayout,
                         FringMidlet aMidlet)
    {
        super(aTabLayout);
        display = aDisplay;
        this.searchField = searchField;
        manager = aUiManager;
        allEntries = new Vector();
        // findEntries starts as an alias of allEntries, which deleteUser and setUserStatus check
        // with != to tell whether a filter is active.
        findEntries = allEntries;
        tabLayout = aTabLayout;
        normalFont = FringMidlet.getNormalFont();
        focusFont = FringMidlet.getFocusFont();
        itemHeight = Font.getDefaultFont().getHeight() + extraSpacing;
        midlet = aMidlet;
        // Fixed at construction, so a later change to the midlet's titleHeight does not affect
        // getMinContentHeight.
        contentOffset = midlet.titleHeight + 4;
    }

    public void resetScroll()
    {
        savedTopIndex = 0;
        savedBottomIndex = -2;
    }

    public int getMinContentHeight()
    {
        // Screen height minus the title area; with screenHeight 320 and titleHeight 20,
        // contentOffset is 24 and the result is 296, plus extraHeight when the tab layout reports
        // extra height.
        int height = midlet.screenHeight - contentOffset;

        if (tabLayout.hasExtraHeight())
        {
            Logger.defaultLogger.log("UIcl:getMinContentHeight 1", 2097152);
            height += midlet.extraHeight;
        }

        return height;
    }

    public int getContentWidth()
    {
        // Leaves a 2-pixel margin from the full screen width.
        return midlet.screenWidth - 2;
    }

    public int getBackgroundColor()
    {
        int color = 0;

        try
        {
            // Any exception from the device's colour query is logged, and 0 is returned in its
            // place.
            color = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
        }
        catch (Exception e)
        {
            Logger.defaultLogger.log("CL getBackGroundColor ERROR " + e);
        }
        return color;
    }

    public int getForegroundColor()
    {
        int color = 0;

        try
        {
            // Same fallback as the background colour: 0 when the query throws.
            color = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
        }
        catch (Exception e)
        {
            Logger.defaultLogger.log("CL getForeGroundColor ERROR " + e);
        }
        return color;
    }

    public UserEntry findEntryByPrefix(String aFullName)
    {
        // Despite the method's name, this compares the whole full name, ignoring case, and returns
        // the first match or null; a null argument throws NullPointerException once the list is
        // non-empty.
        for (int i = 0; i < allEntries.size(); i++)
        {
            UserEntry ui = (UserEntry)allEntries.elementAt(i);
            if (ui.fullName.toLowerCase().equals(aFullName.toLowerCase()))
            {
                return ui;
            }
        }
        return null;
    }

    /**
     * Synchronized with setUserStatus and paint, so the lists, counters and indexes change as one
     * step. Removes the first entry whose full name matches case-insensitively and returns it, or
     * returns null when there is none.
     */
    public synchronized UserEntry deleteUser(String aFullName,
                                             boolean aToRepaint)
    {
        Logger.defaultLogger.log("+UIcl:deleteUser", 2097152);
        for (int i = 0; i < allEntries.size(); i++)
        {
            UserEntry ui = (UserEntry)allEntries.elementAt(i);
            if (ui.fullName.toLowerCase().equals(aFullName.toLowerCase()))
            {
                // The filtered position must be read before the removal below, because when
                // findEntries aliases allEntries the removal already shifts it.
                int findLocation = findEntries.indexOf(ui);

                // Only one of the group counters below drops; an entry with a null status matches
                // none of the four checks, so no counter changes for it.
                allEntries.removeElementAt(i);

                // updating statistics;
                if (isOnlineStatus(ui.status))
                {
                    onlineCount--;
                }
                else if (isBusyStatus(ui.status))
                {
                    busyCount--;
                }
                else if (isAwayStatus(ui.status))
                {
                    awayCount--;
                }
                else if (isOfflineStatus(ui.status))
                {
                    offlineCount--;
                }

                Logger.defaultLogger.log("UIcl delete name " + aFullName + " status " +
                                 ui.status + " toRepaint " + aToRepaint +
                                 " topIndex,b " + topIndex + ", " +
                                 bottomIndex + " findLocation " + findLocation +
                                 " onlineFindCursor " + onlineFindCursor +
                                 " offlineFindCursor " + offlineFindCursor +
                                 " awayFindCursor " + awayFindCursor +
                                 " getFocusIndex " + getFocusIndex(), 2097152);
                if (findLocation != -1)
                {
                    // With no active filter the removal above already took the entry out of
                    // findEntries, so removing it again would drop a second entry.
                    if (findEntries != allEntries)
                    {
                        findEntries.removeElementAt(findLocation);
                    }

                    if (isOnlineStatus(ui.status))
                    {
                        onlineFindCursor--;
                    }
                    else if (isBusyStatus(ui.status))
                    {
                        busyFindCursor--;
                    }
                    else if (isAwayStatus(ui.status))
                    {
                        awayFindCursor--;
                    }
                    else if (isOfflineStatus(ui.status))
                    {
                        offlineFindCursor--;
                    }

                    // A deleted row at or above the top shifts everything shown up by one, so
                    // moving the top back one keeps the same rows on screen: topIndex 5 with a
                    // deletion at 2 becomes 4, which is where the old row 5 now sits.
                    if (findLocation <= topIndex && topIndex != 0)
                    {
                        updateLocationIndexes(topIndex - 1, false);
                    }

                    // Calls moveFocus(false), the step UP takes, when the deleted row lay between
                    // the top and the focused row while focus was not already at offset 0, or when
                    // the focus offset now equals the list size. This happens only while the
                    // screen reports zero commands.
                    if (((findLocation < topIndex + getFocusIndex() + 1 &&
                          findLocation >= topIndex && getFocusIndex() > 0) ||
                         findEntries.size() == getFocusIndex()) &&
                        manager.getMidletScreen().getCommandCount() == 0)
                    {
                        moveFocus(false);
                    }

                    if (aToRepaint)
                    {
                        // Only a deleted row that was inside the window forces bottomIndex to be
                        // recomputed and the panel redrawn.
                        if (findLocation >= topIndex &&
                            findLocation <= bottomIndex)
                        {
                            Logger.defaultLogger.log("UIcl:deleteUser !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!",
                                             2097152);
                            updateLocationIndexes(topIndex, false);
                            repaint();
                            notifyCommandChanged();
                        }
                    }

                }

                Logger.defaultLogger.log("-UIcl:deleteUser 1", 2097152);
                return ui;

            }
        }

        Logger.defaultLogger.log("-UIcl:deleteUser 2", 2097152);
        return null;
    }

    public void deleteUsersByService(String aServiceID, TabList tl)
    {
        int index;

        Logger.defaultLogger.log("UIcl deleteUsersByService serviceID=" +
                         String.valueOf(aServiceID.getBytes()[0]) +
                         " ,entries.s=" + allEntries.size() + " ,s.=" +
                         findEntries.size(), 2097152);

        // The loop calls deleteUser with repaint off and redraws once at the end, so a batch of
        // removals produces a single repaint.
        for (int i = 0; i < allEntries.size(); i++)
        {
            UserEntry ui = (UserEntry)allEntries.elementAt(i);
            if (aServiceID.equals(ui.serviceId))
            {
                // The entry's tab is closed before the entry itself is removed.
                if ((index = tl.indexOfTab(ui.fullName)) != -1)
                {
                    tl.removeTab(index);
                }

                // deleteUser removes by full name, and the i-- below re-checks the element that
                // slid into slot i.
                deleteUser(ui.fullName, false);
                // The entry was deleted.
                i--;
            }
        }

        notifyCommandChanged();
        repaint();
    }

    public void deleteMediaChannelTab(String aFullName, TabList tl)
    {
        int index;

        Logger.defaultLogger.log("UIcl deleteMediaChannelTab fullName=" + aFullName +
                         " ,entries.s=" + allEntries.size() + " ,s.=" +
                         findEntries.size(), 2097152);

        // Matches the full name exactly and case-sensitively here, while deleteUser then removes
        // the first case-insensitive match.
        for (int i = 0; i < allEntries.size(); i++)
        {
            UserEntry ui = (UserEntry)allEntries.elementAt(i);
            Logger.defaultLogger.log("UIcl deleteMediaChannelTab  ui.fullName=" +
                             ui.fullName, 2097152);
            if (aFullName.equals(ui.fullName))
            {
                Logger.defaultLogger.log("delete entry[" + i + "] ui.fullName=" +
                                 ui.fullName, 2097152);

                if ((index = tl.indexOfTab(ui.fullName)) != -1)
                {
                    tl.removeTab(index);
                }

                deleteUser(ui.fullName, false);
                // The entry was deleted.
                i--;
            }
        }

        Logger.defaultLogger.log("UIcl deleteMediaChannelTab 2", 2097152);
        notifyCommandChanged();
        Logger.defaultLogger.log("UIcl deleteMediaChannelTab 3", 2097152);
        repaint();
        Logger.defaultLogger.log("-UIcl deleteMediaChannelTab", 2097152);
    }

    public UserEntry getFocusedEntry()
    {
        if (findEntries.isEmpty())
        {
            return null;
        }

        // The focus is an offset inside the window, so the absolute row is topIndex plus that
        // offset; topIndex 4 with focus 2 returns element 6.
        return (UserEntry)findEntries.elementAt(topIndex + getFocusIndex());
    }

    private void notifyCommandChanged()
    {
        System.out.println("+notifyCommandChanged");
        UserEntry ui = getFocusedEntry();
        System.out.println("notifyCommandChanged 1");

        if (ui == null)
        {
            System.out.println("notifyCommandChanged 2 ui2==null");
            return;
        }

        // Passes the first byte of the focused entry's service id to the screen. Unlike
        // notifyCommandChangedLocal, nothing is sent when the list is empty.
        manager.getMidletScreen().updateCommands(true, ui.serviceId.getBytes()[0]);

        System.out.println("-notifyCommandChanged");
    }

    private void notifyCommandChangedLocal()
    {
        Logger.defaultLogger.log("+UIclnotifyCommandChangedLocal", 2097152);
        UserEntry ui = getFocusedEntry();
        if (ui != null)
        {
            Logger.defaultLogger.log("UIclnotifyCommandChangedLocal ui2 != null",
                             2097152);
            // With no focused entry the screen is still updated, with -1 as the service value.
            manager.getMidletScreen().updateCommands(true, ui.serviceId.getBytes()[0]);
        }
        else
        {
            Logger.defaultLogger.log("UIclnotifyCommandChangedLocal ui2 == null",
                             2097152);
            manager.getMidletScreen().updateCommands(true, -1);
        }
    }

    private void updateLocationIndexes(int aFirstIndex, boolean aToRepaint)
    {
        topIndex = aFirstIndex;
        // Bottom is the last row that fits or the last row of the list, whichever is smaller. With
        // a window of 5 and 12 rows, top 4 gives bottom 8 and top 9 gives bottom 11; an empty list
        // gives bottom -1.
        bottomIndex = (topIndex + getNumberOfVisibleItems() <
                       findEntries.size()) ?
                      (topIndex + getNumberOfVisibleItems() - 1)
                      : (findEntries.size() - 1);

        Logger.defaultLogger.log("UIcl updateLocationIndexes topIndex " + topIndex +
                         " bottomIndex " + bottomIndex +
                         " getNumberOfVisibleItems()=" + getNumberOfVisibleItems() +
                         " findEntries.size() " + findEntries.size(), 2097152);

        if (aToRepaint)
        {
            repaint();
        }
    }

    // returns TRUE is UI performed repaint;
    public synchronized boolean setUserStatus(String aFullName,
                                              String aDisplayName,
                                              String aStatus,
                                              String aConnectionType,
                                              String aStatusMessage,
                                              String aServiceId,
                                              boolean aPerformRepaint,
                                              Vector aArrayOfCommands,
                                              int aLevel,
                                              int alevelIndex,
                                              Image aImage)
    {
        // Adds or updates one contact and returns true only if the display was repainted. Incoming
        // values are normalised first. An existing entry whose group and name stay the same is
        // updated in place; otherwise the entry is removed and reinserted in the sorted slice of
        // its group in allEntries and, if it matches an active filter, in findEntries.
        Logger.defaultLogger.log("+UIcl:setUserStatus firstIncomingUser=" +
                         firstIncomingUser + " m_uiManager.isRegistrationProcess=" +
                         manager.isRegistrationProcess(), 2097152);

        // Sent only while the manager reports registration and before any call has reached the end
        // of this method.
        if (firstIncomingUser && manager.isRegistrationProcess())
        {
            Logger.defaultLogger.log("UIcl:setUserStatus informGenericRegEvent(Locale.get(RegReqEvent73)",
                             2097152);

            manager.getEventService().sendGenericEvent("/fr.php?EventId=73",
                                                       midlet.getAppProperty("userID"),
                                                       "");
        }

        // These three rewrites change the display name, service id and status before lookup, so
        // the stored entry carries the rewritten values.
        if (aDisplayName.equals("fring test call"))
        {
            aDisplayName = "Welcome buddy";
        }

        if (aFullName.equals("fring_twitter"))
        {
            aServiceId = new String(Constants.TWITTER_SERVICE_ID);
        }

        UserEntry ui = findEntryByPrefix(aFullName);

        if (aStatus != null)
        {
            if (aStatus.equals("GSM_CALL"))
            {
                aStatus = "FRING_CALL";
            }
        }

        if (ui != null)
        {
            Logger.defaultLogger.log("UIcl:setUserStatus  entry != null", 2097152);
            Logger.defaultLogger.log("UIcl:setUserStatus  entry != null  entry.fullName=" +
                             ui.fullName, 2097152);

            // Entries whose full name contains this marker are never changed here, and the call
            // reports no repaint.
            if (ui.fullName.indexOf("_@&@_") != -1)
            {
                Logger.defaultLogger.log("UIcl:setUserStatus  return", 2097152);
                return false;
            }

            // A status move to another group, or a display name change (ignoring case), removes
            // the entry. The same object then falls through to be re-filed at its new sorted
            // position, keeping its messages, history and commands.
            if (!replaceRelatedStatus(ui, aStatus, aConnectionType, aDisplayName) ||
                !ui.displayName.toLowerCase().equals(aDisplayName.toLowerCase()))
            {
                Logger.defaultLogger.log("UIcl:setUserStatus  deleteUser", 2097152);
                deleteUser(aFullName, aPerformRepaint);
                ui.displayName = aDisplayName;

                Logger.defaultLogger.log("UIcl User Name Exist: " + aFullName +
                                 " nick " + aDisplayName + " userStatus " +
                                 aStatus + " connectionType " + aConnectionType,
                                 2097152);

            }
            else
            {
                // Same group and same name: replaceRelatedStatus has already updated the fields in
                // place, so only a repaint is needed, and only when the entry passes the filter
                // and sits inside the window.
                Logger.defaultLogger.log("UIcl:setUserStatus  return 1", 2097152);

                if (matchesFilter(ui,
                                  searchField.getString()
                                  .toLowerCase()) &&
                    findEntries.indexOf(ui) >= topIndex &&
                    findEntries.indexOf(ui) <= bottomIndex)
                {
                    Logger.defaultLogger.log("UIcl:replaceRelatedStatus ----------- REPAINT !! ",
                                     2097152);
                    repaint();
                    return true;
                }
                return false;
            }
        }
        else
        {
            // A new entry starts with empty message and history Vectors; its commands object is
            // used below without being set here.
            ui = new UserEntry(aFullName);
            ui.displayName = aDisplayName;
            ui.messages = new Vector();
            ui.history = new Vector();
        }

        ui.serviceId = aServiceId;
        ui.status = aStatus;
        ui.connectionType = aConnectionType;

        // A supplied image becomes both the status icon and the alternate icon; otherwise both are
        // loaded from the status, and a null status leaves both null.
        if (aImage != null)
        {
            ui.statusIcon = aImage;
            ui.alternateIcon = aImage;
        }
        else
        {
            ui.statusIcon = aStatus != null ? IconLoader.loadIcon(aStatus) : null;
            ui.alternateIcon = aStatus != null ? IconLoader.loadIcon(aStatus) :
                               null;
        }
        Logger.defaultLogger.log("UIcl fullName =" + aFullName + " displayName=" +
                         aDisplayName, 2097152);

        // For this one full name no network icon is shown, whatever the connection type.
        if (aFullName.equals("fring-test-call"))
        {
            ui.networkImage = null;
        }
        else
        {
            ui.networkImage = aConnectionType != null ?
                              IconLoader.loadIcon(aConnectionType) : null;
        }

        Logger.defaultLogger.log("UIcl setUserStatus entry.networkImage= " +
                         ui.networkImage, 2097152);

        // When the connection type yields no icon, the service's own icon is used instead, but
        // only for first service-id bytes other than 1 and 3 and only if the registry knows the
        // service. A load failure is logged and leaves the network image null.
        if ((ui.networkImage == null) &&
            aServiceId.getBytes()[0] != 1 && aServiceId.getBytes()[0] != 3)
        {
            int serviceIndex = manager.getServiceRegistry().findServiceIndex(aServiceId);
            if (serviceIndex != -1)
            {
                try
                {
                    ui.networkImage = IconLoader.loadServiceIcon(aServiceId.getBytes()[0]);
                }
                catch (Exception e)
                {
                    Logger.defaultLogger.log("UIcl Error loading serviceIndex " +
                                     serviceIndex + " :" + e, 2097152);
                }
            }
        }
        if (aArrayOfCommands != null)
        {
            Logger.defaultLogger.log("UIcl aLevel =" + aLevel, 2097152);
            // Levels 1 and 2 add each command at index 0, level 3 uses alevelIndex, and any other
            // level adds nothing.
            switch (aLevel)
            {
            case 1:
                Logger.defaultLogger.log("UIcl case MCUtil.ELevel1", 2097152);
                Logger.defaultLogger.log("UIcl case MCUtil.ELevel1  aArrayOfCommands.elements()=" +
                                 aArrayOfCommands.size(), 2097152);
                Enumeration commands = aArrayOfCommands.elements();
                while (commands.hasMoreElements())
                {
                    MenuCommand aCommand = (MenuCommand)(commands.nextElement());
                    ui.commands.addCommand(aCommand, aLevel, 0);
                }
                break;

            case 2:
                Logger.defaultLogger.log("UIcl case MCUtil.ELevel2", 2097152);
                Logger.defaultLogger.log("UIcl case MCUtil.ELevel1  aArrayOfCommands.elements()=" +
                                 aArrayOfCommands.size(), 2097152);
                commands = aArrayOfCommands.elements();
                while (commands.hasMoreElements())
                {
                    MenuCommand aCommand = (MenuCommand)(commands.nextElement());
                    ui.commands.addCommand(aCommand, aLevel, 0);
                }
                break;

            case 3:
                Logger.defaultLogger.log("UIcl case MCUtil.ELevel3", 2097152);
                Logger.defaultLogger.log("UIcl case MCUtil.ELevel1  aArrayOfCommands.elements()=" +
                                 aArrayOfCommands.size(), 2097152);
                commands = aArrayOfCommands.elements();
                while (commands.hasMoreElements())
                {
                    MenuCommand aCommand = (MenuCommand)(commands.nextElement());
                    ui.commands.addCommand(aCommand, aLevel, alevelIndex);
                }
                break;
            }
        }

        // An empty search string matches every entry, because every name starts with the empty
        // string.
        boolean isFind = matchesFilter(ui,
                                       searchField.getString().toLowerCase());

        // Insertion into findEntries is needed only when it is a separate Vector and the entry
        // passes the filter; when the two are aliased, the insert into allEntries already covers
        // it.
        boolean findNameAtFindEntries = (isFind && findEntries != allEntries);

        int startFindLocation = 0;
        int endFindLocation = 0;
        int startLocation = 0;
        int endLocation = 0;

        // Each branch sets the slice [start, end) of the entry's group and then grows that group's
        // counter. With 3 online and 2 busy, a busy entry is searched for in [3, 5) and busyCount
        // becomes 3.
        if (isOnlineStatus(ui.status))
        {
            startLocation = 0;
            endLocation = onlineCount;
            onlineCount++;

            if (findNameAtFindEntries)
            {
                startFindLocation = 0;
                endFindLocation = onlineFindCursor;
                onlineFindCursor++;
            }
        }
        else if (isBusyStatus(ui.status))
        {
            startLocation = onlineCount;
            endLocation = onlineCount + busyCount;
            busyCount++;

            if (findNameAtFindEntries)
            {
                startFindLocation = onlineFindCursor;
                endFindLocation = onlineFindCursor + busyFindCursor;
                busyFindCursor++;
            }
        }
        else if (isAwayStatus(ui.status))
        {
            startLocation = onlineCount + busyCount;
            endLocation = onlineCount + busyCount + awayCount;
            awayCount++;

            if (findNameAtFindEntries)
            {
                startFindLocation = onlineFindCursor + busyFindCursor;
                endFindLocation = onlineFindCursor + busyFindCursor +
                                  awayFindCursor;
                awayFindCursor++;
            }
        }
        else if (isOfflineStatus(ui.status))
        {
            startLocation = onlineCount + busyCount + awayCount;
            endLocation = onlineCount + busyCount + awayCount + offlineCount;
            offlineCount++;

            if (findNameAtFindEntries)
            {
                startFindLocation = onlineFindCursor + busyFindCursor +
                                    awayFindCursor;
                endFindLocation = onlineFindCursor + busyFindCursor +
                                  awayFindCursor + offlineFindCursor;
                offlineFindCursor++;
            }
        }
        else
        {
            // A null status goes to the trailing group, which runs to the end of the list and has
            // no counter.
            startLocation = onlineCount + busyCount + awayCount + offlineCount;
            endLocation = allEntries.size();

            if (findNameAtFindEntries)
            {
                startFindLocation = onlineFindCursor + busyFindCursor +
                                    awayFindCursor + offlineFindCursor;
                endFindLocation = findEntries.size();
            }
        }

        // When a filter is active, insertCurser is replaced by the row in findEntries, so it
        // always refers to the list on screen.
        int insertCurser = insertSorted(allEntries, ui, startLocation,
                                        endLocation);

        if (findNameAtFindEntries)
        {
            insertCurser = insertSorted(findEntries, ui, startFindLocation,
                                        endFindLocation);
        }


        // An entry the search hides moves neither the focus nor the scroll of the list shown.
        boolean isDisplayRefreshed = (findNameAtFindEntries || findEntries == allEntries) &&
                                     updateCursorsAndRepaint(insertCurser, aPerformRepaint);

        // The first arrival refreshes the screen commands even if the window and focus did not
        // move.
        if (firstIncomingUser)
        {
            notifyCommandChangedLocal();
            firstIncomingUser = false;
        }

        Logger.defaultLogger.log("UIcl findNameAtFindEntries=" +
                         findNameAtFindEntries + (-topIndex) + " findName=" +
                         isFind + " ,b " + topIndex + ", " + bottomIndex +
                         " getFocusIndex() " + getFocusIndex() +
                         " insertCurser " + insertCurser +
                         " findEntries.size() " + findEntries.size(), 2097152);

        Logger.defaultLogger.log("UIcl - setUserStatus isDisplayRefreshed=" +
                         isDisplayRefreshed, 2097152);

        return isDisplayRefreshed;
    }

    /**
     * Keeps the window and focus on the same rows after an insert at aInsertCurser and repaints
     * when a visible row changed. While atTop holds, the window stays at row 0 and the focus is
     * left alone.
     */
    private boolean updateCursorsAndRepaint(int aInsertCurser,
                                            boolean aPerformRepaint)
    {
        Logger.defaultLogger.log("UIcl + updateCursersAndRepaint topIndex,b " +
                         topIndex + ", " + bottomIndex + " getFocusIndex() " +
                         getFocusIndex() + " insertCurser " + aInsertCurser +
                         " findEntries.size() " + findEntries.size() +
                         " toRepaint=" + aPerformRepaint, 2097152);

        boolean isDisplayRefreshed = false;

        if (atTop)
        {
            Logger.defaultLogger.log("UIcl updateCursersAndRepaint  1", 2097152);
            updateLocationIndexes(0, false);
            if (aInsertCurser >= topIndex &&
                aInsertCurser <= bottomIndex)
            {
                if (aPerformRepaint)
                {
                    repaint();
                    isDisplayRefreshed = true;
                }
            }

            return isDisplayRefreshed;
        }


        // When the window already reaches past the last row, the top moves back one so the window
        // stays full. With a window of 5, 7 rows and top 3, 3 + 5 >= 7, so top becomes 2 and rows
        // 2..6 are shown.
        if (topIndex + getNumberOfVisibleItems() >= findEntries.size())
        {
            if (topIndex > 0)
            {
                topIndex--;
                Logger.defaultLogger.log("UIcl updateCursersAndRepaint  2 topIndex=" +
                                 topIndex, 2097152);
            }
        }
        else
        {
            // Otherwise an insert at or above the focused row, inside the window, with rows still
            // below it, moves the top down one. With top 4, focus 1 and an insert at 3, top
            // becomes 5, which keeps the former first row in view.
            if (aInsertCurser <= topIndex + getFocusIndex() &&
                aInsertCurser <= bottomIndex &&
                bottomIndex + 1 < findEntries.size())
            {
                topIndex++;
                Logger.defaultLogger.log("UIcl updateCursersAndRepaint  3 topIndex=" +
                                 topIndex, 2097152);
            }
        }

        Logger.defaultLogger.log("UIcl updateCursersAndRepaint  4", 2097152);
        updateLocationIndexes(topIndex, false);

        // An insert between the top and the focused row pushes the focused entry down one row, so
        // moveFocus(true), the step DOWN takes, follows it, but only while the screen reports zero
        // commands.
        if (aInsertCurser <= (topIndex + getFocusIndex()) &&
            aInsertCurser >= topIndex
            && aInsertCurser < bottomIndex)
        {
            Logger.defaultLogger.log("IIIIIIIIIIIII UIcl -topIndex " + topIndex +
                             " getFocusIndex() " + getFocusIndex() +
                             " insertCurser " + aInsertCurser, 2097152);

            if (0 ==
                manager.getMidletScreen().getCommandCount())
            {
                moveFocus(true);
            }

            Logger.defaultLogger.log("JJJJJJJJJJJJJ UIcl -topIndex,b " + topIndex +
                             ", " + bottomIndex + " getFocusIndex() " +
                             getFocusIndex() + " insertCurser " +
                             aInsertCurser + " toRepaint " + aPerformRepaint,
                             2097152);

            // The focus offset itself is compared with the absolute range [topIndex, bottomIndex]
            // here; if it lies there and repaint was requested, the call redraws and returns true.
            if (getFocusIndex() >= topIndex &&
                getFocusIndex() <= bottomIndex)
            {

                if (aPerformRepaint)
                {
                    Logger.defaultLogger.log("222 UIcl repaint()", 2097152);
                    repaint();
                    return true;
                }
            }
        }
        // Any other insert inside the window redraws when asked; inserts outside it never do.
        if (aInsertCurser >= topIndex &&
            aInsertCurser <= bottomIndex)
        {
            if (aPerformRepaint)
            {
                repaint();
                isDisplayRefreshed = true;
            }

            return isDisplayRefreshed;
        }
        return isDisplayRefreshed;
    }

    /**
     * Returns true when the entry may stay where it is: either nothing relevant changed, or the
     * new status falls in the same group as the old one, in which case status, connection type and
     * icons are updated in place. Returns false, leaving the entry untouched, when the group
     * changes.
     */
    private boolean replaceRelatedStatus(UserEntry aEntry,
                                         String userStatus,
                                         String aLowerCaseConnectionType,
                                         String aDisplayName)

    {
        Logger.defaultLogger.log("UIcl + replaceRelatedStatus entry.status=" +
                         aEntry.status + " userStatus=" + userStatus, 2097152);

        Image statusImage = (userStatus != null ?
                             IconLoader.loadIcon(userStatus) : null);
        // Nothing relevant changed when the statuses are equal (both null counts as equal), the
        // stored icon is the same reference as the freshly loaded one, and the connection types
        // are equal or both null.
        if (!((aEntry.status == null ? userStatus == null : aEntry.status.equals(userStatus)) &&
              (aEntry.statusIcon == statusImage) &&
              ((aEntry.connectionType == null && aLowerCaseConnectionType == null) ||
               (aLowerCaseConnectionType != null &&
                aLowerCaseConnectionType.equals(aEntry.connectionType)))))
        {
            // A null status belongs to no group, so a change from null to null with a new
            // connection type returns false and the caller removes and reinserts the entry.
            if (isOnlineStatus(aEntry.status) && isOnlineStatus(userStatus) ||
                isBusyStatus(aEntry.status) && isBusyStatus(userStatus) ||
                isAwayStatus(aEntry.status) && isAwayStatus(userStatus) ||
                isOfflineStatus(aEntry.status) && isOfflineStatus(userStatus))
            {
                aEntry.status = userStatus;
                aEntry.connectionType = aLowerCaseConnectionType;
                aEntry.statusIcon = statusImage;
                aEntry.alternateIcon = statusImage;
                Image image = (aLowerCaseConnectionType != null ?
                               IconLoader.loadIcon(aLowerCaseConnectionType) :
                               null);

                // A connection type with no icon keeps the previous network image instead of
                // clearing it.
                if (image != null)
                {
                    aEntry.networkImage = image;
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            Logger.defaultLogger.log("UIcl keep the userIfo becouse there are no significant changes " +
                             aEntry.statusIcon + " " +
                             IconLoader.loadIcon(userStatus), 2097152);

            return true;
        }
    }

    private int insertSorted(Vector aDest,
                             UserEntry aEntry,
                             int aStartSearchCursor,
                             int aEndSearchCursor)
    {
        // Scans [start, end) for the first name that sorts after the new one, ignoring case, and
        // inserts before it; with no such name the entry goes at end. Equal names go after the
        // existing ones; in slice "ann", "bob", "dan", inserting "carl" lands at the position of
        // "dan".
        int insertCurser = aEndSearchCursor;
        for (int i = aStartSearchCursor; i < aEndSearchCursor; i++)
        {
            if (((UserEntry)aDest.elementAt(i)).displayName.toLowerCase().
                compareTo(aEntry.displayName.toLowerCase()) > 0)
            {
                insertCurser = i;
                break;
            }
        }
        aDest.insertElementAt(aEntry, insertCurser);
        return insertCurser;
    }

    public void updateFindEntries(String aStartTxt)
    {
        Logger.defaultLogger.log("+UIcl:updateFindEntries ", 2097152);

        // Focus is cleared before the list is swapped, because an old offset may not exist in the
        // new list.
        clearFocus();

        onlineFindCursor = 0;
        busyFindCursor = 0;
        awayFindCursor = 0;
        offlineFindCursor = 0;

        // Empty text restores the alias, so later inserts and deletes change one Vector only.
        if (aStartTxt.length() == 0)
        {
            Logger.defaultLogger.log("UIcl:updateFindEntries startTxt.length() == 0  1",
                             2097152);
            findEntries = allEntries;
            updateLocationIndexes(0, false);

            Logger.defaultLogger.log("UIcl:updateFindEntries startTxt.length() == 0  2",
                             2097152);
            repaint();

            Logger.defaultLogger.log("UIcl:updateFindEntries startTxt.length() == 0  3",
                             2097152);
            notifyCommandChangedLocal();

            Logger.defaultLogger.log("UIcl:updateFindEntries startTxt.length() == 0  4",
                             2097152);
            return;
        }

        findEntries = new Vector();

        Logger.defaultLogger.log("UIcl:updateFindEntries 1", 2097152);

        // Copying in allEntries order keeps the group order and sorting. The counters are running
        // differences: matches online, online, busy, away give online 2, busy 3 - 2 = 1 and away 4
        // - 1 - 2 = 1.
        for (int i = 0; i < allEntries.size(); i++)
        {
            UserEntry entry = (UserEntry)allEntries.elementAt(i);
            if (matchesFilter(entry, aStartTxt))
            {
                findEntries.addElement(entry);

                if (isOnlineStatus(entry.status))
                {
                    onlineFindCursor = findEntries.size();
                }
                else if (isBusyStatus(entry.status))
                {
                    busyFindCursor = findEntries.size() - onlineFindCursor;
                }
                else if (isAwayStatus(entry.status))
                {
                    awayFindCursor = findEntries.size() -
                                     busyFindCursor - onlineFindCursor;
                }
                else if (isOfflineStatus(entry.status))
                {
                    offlineFindCursor = findEntries.size() -
                                        awayFindCursor - busyFindCursor -
                                        onlineFindCursor;
                }

                Logger.defaultLogger.log("UIcl find entry " + entry.displayName +
                                 " onlineFindCursor " + onlineFindCursor +
                                 " busyFindCursor " + busyFindCursor +
                                 " awayFindCursor " + awayFindCursor +
                                 " offlineFindCursor " + offlineFindCursor +
                                 " findEntries.s " + findEntries.size(),
                                 2097152);
            }
        }
        Logger.defaultLogger.log("UIcl:updateFindEntries 2", 2097152);
        updateLocationIndexes(0, false);

        Logger.defaultLogger.log("UIcl:updateFindEntries 3", 2097152);
        repaint();

        Logger.defaultLogger.log("UIcl:updateFindEntries 4", 2097152);
        notifyCommandChangedLocal();
        Logger.defaultLogger.log("-UIcl:updateFindEntries 5", 2097152);

    }

    private boolean matchesFilter(UserEntry entry, String aStartTxt)
    {
        // Matches when the name starts with the text or a later word does, found as a space
        // followed by the text. "mary ann" matches "ann" through " ann" at index 4.
        return entry.displayName.toLowerCase()
        .startsWith(aStartTxt.toLowerCase()) ||
        entry.displayName.toLowerCase().
        indexOf(" " + aStartTxt.toLowerCase()) > 0;
    }

    /**
     * Draws rows topIndex..bottomIndex of findEntries and returns the height drawn, itemHeight per
     * row. An empty filtered list over a non-empty full list draws one "Not found" row; two empty
     * lists draw nothing and return 0.
     */
    public synchronized int paint(GraphicsLineManager aRenderer,
                                  int aWidth,
                                  int aHeight)
    {
        // The scrollbar's width is taken off before the names are fitted.
        int listWidth = aWidth - FringMidlet.getScrollbarWidth();

        Logger.defaultLogger.log("UIcl Paint topIndex=" + topIndex + " bottomIndex=" +
                         bottomIndex + " focusIndex " + getFocusIndex() +
                         " s " + findEntries.size() + " width " + listWidth +
                         " height " + aHeight, 2097152);

        int h = 0;
        try
        {
            if (findEntries.isEmpty())
            {
                if (!allEntries.isEmpty())
                {
                    Logger.defaultLogger.log("UIcl:paint emptyTxt!!!", 2097152);
                    aRenderer.drawLine(null, null,
                                       "Not found",
                                       null, false);
                    h += itemHeight;
                }
                return h;
            }

            // this code prepare bottomIndex for garantee valid work
            if (bottomIndex - topIndex + 1 != findEntries.size())
            {
                updateLocationIndexes(topIndex, false);
                Logger.defaultLogger.log("UIcl WARNING fix bottomIndex " + bottomIndex,
                                 2097152);
            }


            for (int i = topIndex; i <= bottomIndex; i++)
            {
                UserEntry ui = (UserEntry)findEntries.elementAt(i);
                int cx = listWidth;

                int findLocation = tabLayout.indexOfTab(ui.fullName);

                // Rows whose tab is a media channel show the alternate icon; all others show the
                // status icon.
                Image image = tabLayout.isMediaChannel(findLocation) ?
                              ui.alternateIcon : ui.statusIcon;

                // The width is reserved from the status icon even when the alternate icon is the
                // one drawn.
                if (ui.statusIcon != null)
                {
                    cx -= ui.statusIcon.getWidth();
                }

                // Only the focused row is measured in the focus font, so its name may be cut
                // shorter than the others.
                Font font = (i == topIndex + getFocusIndex()) ?
                            focusFont : normalFont;

                String name = ui.displayName;

                // Drops one trailing character at a time until the name is narrower than the space
                // left. The full name is still passed to drawLine beside the shortened one.
                while (cx <= font.stringWidth(name))
                {
                    name = name.substring(0, name.length() - 1);
                }
                Logger.defaultLogger.log("UIcl:paint name=" + name, 2097152);
                aRenderer.drawLine(image, null, name, ui.displayName, true);
                h += itemHeight;

                Logger.defaultLogger.log("UIcl paint " + i + " name=" + name,
                                 2097152);

            }

        }
        catch (IndexOutOfBoundsException e)
        {
            // An index outside findEntries stops painting, and the height of the rows drawn so far
            // is returned.
            Logger.defaultLogger.log("UIcl ERROR painting. topIndex " + topIndex +
                             " bottomIndex " + bottomIndex + " s. " +
                             findEntries.size(), 2097152);
        }

        return h;

    }

    public void keyPressed(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        Logger.defaultLogger.log("UIcl keyPressed keyCode " + keyCode +
                         " gameAction " + gameAction + " focusedIndex " +
                         getFocusIndex(), 2097152);

        if (findEntries.size() == 0)
        {
            Logger.defaultLogger.log("UIcl keyPressed 1 if (findEntries.size() == 0)",
                             2097152);
            // With no rows to move through, the only effect is that screen mode 2 with search text
            // present gets the add command.
            if (FringMidlet.getScreenMode() == 2)
            {
                if (searchField.getString() != null &&
                    searchField.getString().length() > 0)
                {
                    manager.getMidletScreen().addCommand(TabList.ADD_COMMAND);
                }
            }
            return;
        }

        // A focus offset equal to the list size points past the last row, so the focus is cleared
        // and the key itself is ignored.
        if (getFocusIndex() == findEntries.size())
        {
            Logger.defaultLogger.log("UIcl keyPressed 2 if (getFocusIndex() == findEntries.size())",2097152);
            clearFocus();
            notifyCommandChanged();
            repaint();
            return;
        }

        if (gameAction == Canvas.DOWN)
        {
            Logger.defaultLogger.log("UIcl keyPressed 3 if (gameAction == Canvas.DOWN)",2097152);
            atTop = false;
            // DOWN on the last row wraps to the top and clears the focus. DOWN on the window's
            // last visible row scrolls the list by one: with a window of 5, 8 rows, top 2 and
            // focus 4, top becomes 3 and the focus offset 4 now marks row 7.
            if (topIndex + getFocusIndex() !=
                findEntries.size() - 1 && !findEntries.isEmpty())
            {
                if (getFocusIndex() == getNumberOfVisibleItems() - 1)
                {
                    Logger.defaultLogger.log("UIcl keyPressed 5  else if ",2097152);
                    updateLocationIndexes(topIndex + getNumberOfVisibleItems() -
                                          1 < findEntries.size() ?
                                          topIndex + 1 : 0, false);
                }
                else
                {
                    Logger.defaultLogger.log("UIcl keyPressed 6 else ",2097152);
                    moveFocus(true);
                }
            }
            else
            {
                Logger.defaultLogger.log("UIcl keyPressed 4 if ",2097152);
                updateLocationIndexes(0, false);
                clearFocus();
            }
        }
        else if (gameAction == Canvas.UP)
        {
            Logger.defaultLogger.log("UIcl keyPressed 7 else if (gameAction == Canvas.UP)",2097152);
            atTop = false;
            // UP on row 0 wraps to the last page, with top at the larger of size minus window and
            // 0. With 8 rows and a window of 5, top is 3 and the focus offset 4 marks row 7.
            if (topIndex + getFocusIndex() == 0 && !findEntries.isEmpty())
            {
                Logger.defaultLogger.log("UIcl keyPressed 8 if ",2097152);
                updateLocationIndexes((findEntries.size() -
                                       getNumberOfVisibleItems()) > 0 ?
                                      (findEntries.size() -
                                       getNumberOfVisibleItems()) : 0, false);
                // wrap around: focus the last visible item
                setFocusIndex(getNumberOfVisibleItems() <
                              findEntries.size() ?
                              getNumberOfVisibleItems() - 1 :
                              findEntries.size() - 1);
            }
            else if (getFocusIndex() == 0 && !findEntries.isEmpty())
            {
                Logger.defaultLogger.log("UIcl keyPressed 9 else if ",2097152);
                updateLocationIndexes(topIndex - 1, false);
            }
            else
            {
                Logger.defaultLogger.log("UIcl keyPressed 10 else ",2097152);
                moveFocus(false);
            }
        }

        // Keys other than UP and DOWN change nothing here but still refresh the commands and
        // repaint.
        Logger.defaultLogger.log("UIcl keyPressed 11",2097152);
        notifyCommandChangedLocal();
        repaint();
    }

    private static final boolean isOnlineStatus(String aStatus)
    {
        // The four status checks are used in the same order everywhere, so a status in more than
        // one of the statusNames sets is classed by the first check that matches.
        return (aStatus != null &&
                (aStatus.equals(IconLoader.statusNames[0]) ||
                 aStatus.equals(IconLoader.statusNames[7])));
    }

    private static final boolean isBusyStatus(String aStatus)
    {
        return (aStatus != null &&
                (aStatus.equals(IconLoader.statusNames[3]) ||
                 aStatus.equals(IconLoader.statusNames[10])));
    }

    private static final boolean isAwayStatus(String aStatus)
    {
        return (aStatus != null &&
                (aStatus.equals(IconLoader.statusNames[2]) ||
                 aStatus.equals(IconLoader.statusNames[4]) ||
                 aStatus.equals(IconLoader.statusNames[9])));
    }

    private static final boolean isOfflineStatus(String aStatus)
    {
        // Offline means any non-null status outside the other three groups; a null status is in
        // none, which sends its entry to the trailing group.
        return (aStatus != null && !isOnlineStatus(aStatus) &&
                !isBusyStatus(aStatus) &&
                !isAwayStatus(aStatus));
    }

    public void itemStateChanged(String item)
    {
        // The search field's new text rebuilds the filtered list right away, on every change.
        Logger.defaultLogger.log("UIcl itemStateChanged=" + item, 524288);
        updateFindEntries(item);
        Logger.defaultLogger.log("UIcl itemStateChanged 1", 524288);

    }

    public void onResume()
    {
    }

    public int getStoredFocusIndex()
    {
        Logger.defaultLogger.log("UIcl ********************** getStoredFocusIndex return focusIndex=" +
                         storedFocusIndex, 2097152);
        return storedFocusIndex;
    }

    public void storeFocusIndex(int aOldFocusIndex)
    {
        Logger.defaultLogger.log("UIcl ********************** storeFocusIndex oldFocusIndex=" +
                         aOldFocusIndex, 2097152);
        // Only stores the value; the panel's current focus is not changed.
        storedFocusIndex = aOldFocusIndex;
    }

}
