// Replacement of the outside PDF SDK (com.soldebex) for this build: the menu shown over a text
// selection, filled from a menu resource and shown as a popup menu on the view.
package com.soldebex.pdf.tools;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.PopupMenu;

import com.soldebex.pdf.PDFViewCtrl;

import java.util.ArrayList;
import java.util.List;

public class QuickMenu {
    private final PDFViewCtrl ctrl;
    private final ItemMenu menu = new ItemMenu();
    private final List<QuickMenuItem> entries = new ArrayList<>();
    private boolean clicked;

    public QuickMenu(PDFViewCtrl ctrl) {
        this.ctrl = ctrl;
    }

    public void inflate(int menuRes) {
        new MenuInflater(ctrl.getContext()).inflate(menuRes, menu);
    }

    public Menu getMenu() {
        return menu;
    }

    /** Takes the visible items as the entries to show. */
    public void initMenuEntries() {
        entries.clear();
        for (QuickMenuItem item : menu.items) if (item.isVisible()) entries.add(item);
    }

    /** Shows the entries; a click goes to the tool, closing without one ends the selection. */
    void show(TextSelect tool) {
        PopupMenu popup = new PopupMenu(ctrl.getContext(), ctrl);
        for (int i = 0; i < entries.size(); i++) popup.getMenu().add(0, i, i, entries.get(i).getTitle());
        popup.setOnMenuItemClickListener(item -> {
            clicked = true;
            return tool.onQuickMenuClicked(entries.get(item.getItemId()));
        });
        popup.setOnDismissListener(p -> {
            if (!clicked) tool.close();
        });
        popup.show();
    }

    /** A plain menu holding QuickMenuItems, so a menu resource can be inflated into it. */
    private class ItemMenu implements Menu {
        final List<QuickMenuItem> items = new ArrayList<>();

        @Override public MenuItem add(CharSequence title) { return add(0, 0, 0, title); }

        @Override public MenuItem add(int titleRes) { return add(0, 0, 0, titleRes); }

        @Override public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
            QuickMenuItem item = new QuickMenuItem(ctrl.getContext(), groupId, itemId, order, title);
            items.add(item);
            return item;
        }

        @Override public MenuItem add(int groupId, int itemId, int order, int titleRes) {
            return add(groupId, itemId, order, ctrl.getContext().getString(titleRes));
        }

        /**
         * A menu resource with a nested menu makes inflate throw here, since MenuInflater builds
         * it through addSubMenu; Android's own menus create the sub menu instead.
         */
        @Override public SubMenu addSubMenu(CharSequence title) { throw new UnsupportedOperationException("No sub menus in a quick menu"); }

        @Override public SubMenu addSubMenu(int titleRes) { return addSubMenu(null); }

        @Override public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) { return addSubMenu(title); }

        @Override public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) { return addSubMenu(null); }

        /**
         * Adds no items and returns 0, unlike Android's menus, which add an item for each activity
         * that matches the intent.
         */
        @Override public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
                                              Intent intent, int flags, MenuItem[] outSpecificItems) { return 0; }

        @Override public void removeItem(int id) { items.remove(findItem(id)); }

        @Override public void removeGroup(int groupId) { items.removeIf(i -> i.getGroupId() == groupId); }

        @Override public void clear() { items.clear(); }

        /**
         * The exclusive flag is ignored, so the group's items never act as one choice, as they do
         * in Android's menus.
         */
        @Override public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
            for (QuickMenuItem i : items) if (i.getGroupId() == group) i.setCheckable(checkable);
        }

        @Override public void setGroupVisible(int group, boolean visible) {
            for (QuickMenuItem i : items) if (i.getGroupId() == group) i.setVisible(visible);
        }

        @Override public void setGroupEnabled(int group, boolean enabled) {
            for (QuickMenuItem i : items) if (i.getGroupId() == group) i.setEnabled(enabled);
        }

        @Override public boolean hasVisibleItems() { return items.stream().anyMatch(MenuItem::isVisible); }

        @Override public MenuItem findItem(int id) {
            for (QuickMenuItem i : items) if (i.getItemId() == id) return i;
            return null;
        }

        @Override public int size() { return items.size(); }

        @Override public MenuItem getItem(int index) { return items.get(index); }

        @Override public void close() { }

        /**
         * Shortcuts and identifier actions run nothing here and report false; Android's menus run
         * the matching item.
         */
        @Override public boolean performShortcut(int keyCode, KeyEvent event, int flags) { return false; }

        @Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }

        @Override public boolean performIdentifierAction(int id, int flags) { return false; }

        @Override public void setQwertyMode(boolean isQwerty) { }
    }
}
