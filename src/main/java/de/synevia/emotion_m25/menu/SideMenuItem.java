package de.synevia.emotion_m25.menu;

/**
 * Plain data holder for one side menu row.
 */
public class SideMenuItem {

    public int drawableId;              //  Id of drawable that will be shown in the list
    public String caption;              //  Drawable Caption Text that will be shown in the list
    /**
     * A colour int, not a resource id; it goes straight to setTextColor.
     */
    public int textColor;               //  Color of the caption text

    public SideMenuItem(int drawableId, String caption, int textColor) {
        this.drawableId = drawableId;
        this.caption = caption;
        this.textColor = textColor;
    }
}
