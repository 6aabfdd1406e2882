/*
 * Holds the data for one property row: its type, left and right icons, title, subtitle, right-hand
 * text, edit text, and selection and animation flags. Each constructor fixes the type by which
 * arguments it takes, except the last, which takes the type explicitly. The adapter reads these
 * fields when binding and writes selection, edit text and the animation flag back.
 */
package com.belmelio.epilepsyjournal;

import android.graphics.Bitmap;

public class PropertySheetItem {
    /**
     * Row types; the adapter uses them directly as RecyclerView view types, so each value must
     * stay distinct.
     */
    public static final int DIVIDER     = 0;
    public static final int ICON        = 1;
    public static final int CHECKBOX    = 2;
    public static final int RADIO       = 3;
    public static final int EDITTEXT    = 4;
    public static final int TEXT        = 5;
    /**
     * Icon markers stored in place of a resource id: NONE makes the adapter hide the icon, and
     * BITMAP makes it draw the stored bitmap instead.
     */
    public static final int NONE        = -1;
    public static final int BITMAP      = -2;
    public static final int TITLE_STYLE = 1;
    private int type;
    private int iconleft;
    private int iconright;
    private String title;
    private String subtitle;
    private String textright;
    private String edittext;
    private boolean selection;
    private boolean textrightanimate;
    private Bitmap bitmap;
    private int Titleformat;

    /**
     * Every other field keeps its default, and the adapter reads none of them for divider rows.
     */
    public PropertySheetItem() {
        type = DIVIDER;
    }

    /**
     * The title is shown as the hint; subtitle stays null, which the EDITTEXT binding tolerates
     * because it never reads it.
     */
    public PropertySheetItem(int leftIcon, String title) {
        type = EDITTEXT;
        this.iconleft = leftIcon;
        this.title = title;
    }

    /**
     * The right icon stays 0; the TEXT binding never reads it.
     */
    public PropertySheetItem(int leftIcon, String title, String subtitle, String textRight) {
        type = TEXT;
        this.title = title;
        this.subtitle = subtitle;
        this.iconleft = leftIcon;
        this.textright = textRight;
        textrightanimate = false;
    }

    /**
     * The left icon is set to BITMAP so binding shows this bitmap rather than a resource.
     */
    public PropertySheetItem(Bitmap bitmap, String title, String subtitle, int rightIcon) {
        type = ICON;
        this.title = title;
        this.subtitle = subtitle;
        this.bitmap = bitmap;
        iconleft = BITMAP;
        iconright = rightIcon;
    }

    public PropertySheetItem(int leftIcon,String title, String subtitle, int rightIcon) {
        type = ICON;
        this.title = title;
        this.subtitle = subtitle;
        iconleft = leftIcon;
        iconright = rightIcon;
    }

    public PropertySheetItem(int leftIcon,String title, String subtitle, int rightIcon, int TitleFormat) {
        type = ICON;
        this.title = title;
        this.subtitle = subtitle;
        this.iconleft = leftIcon;
        this.iconright = rightIcon;
        Titleformat = TitleFormat ;
    }

    /**
     * The type is taken as given. For CHECKBOX, selection sets the initial check; for RADIO, it
     * marks the row that claims the shared radio index the first time it binds.
     */
    public PropertySheetItem(int leftIcon,String title, String subtitle, int type, boolean selection) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconleft = leftIcon;
        this.type = type;
        this.selection = selection;

    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getEdittext() {
        return edittext;
    }

    public void setEdittext(String edittext) {
        this.edittext = edittext;
    }

    public int getFormat() {
        return Titleformat;
    }

    public int getLeftIcon() {
        return iconleft;
    }

    public int getRightIcon() {
        return iconright;
    }

    public boolean getSelection() {
        return selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTextRight() {
        return textright;
    }

    public void setTextRight(String text) {
        this.textright = text;
    }

    public boolean getTextRightAnimate() {
        return textrightanimate;
    }

    public void setTextRightAnimate(boolean flag) {
        this.textrightanimate = flag;
    }

    public void setIconright(int resId) { this.iconright = resId;}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }
}
