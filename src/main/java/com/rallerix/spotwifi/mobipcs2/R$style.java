/*
 * Declares one int constant for each named style in a single final class, so code can pass a style
 * to Android APIs by name; the class holds nothing besides these values.
 */
package com.rallerix.spotwifi.mobipcs2;

/**
 * Every field is static final with a constant initializer, so Java copies each value into the code
 * that reads it at compile time; a changed number here reaches callers only once they are
 * recompiled.
 */
public final class R$style
{
    /**
     * Fields are ordered alphabetically, not by value; the 50 values run without gaps from
     * 2131296256 (NotificationText) to 2131296305 (MenuItemText), each used once, so no two names
     * share a value.
     */
    public static final int BalloonCloseButton = 2131296286;
    public static final int Button = 2131296268;
    public static final int ClearButton = 2131296295;
    public static final int DialogCheckBox = 2131296277;
    public static final int DialogCloseButton = 2131296293;
    public static final int DialogComment = 2131296273;
    public static final int DialogDisabledText = 2131296276;
    public static final int DialogDropDown = 2131296279;
    public static final int DialogDropDownText = 2131296275;
    public static final int DialogEditText = 2131296274;
    public static final int DialogForwardArrow = 2131296280;
    public static final int DialogLabel = 2131296272;
    public static final int DialogMessage = 2131296270;
    public static final int DialogNote = 2131296271;
    public static final int DialogShowToggle = 2131296278;
    public static final int DialogTitle = 2131296269;
    public static final int GoBackButton = 2131296296;
    public static final int GreyButton = 2131296282;
    public static final int HeaderButton = 2131296285;
    public static final int HeaderCloseButton = 2131296292;
    public static final int HeaderCommandsButton = 2131296288;
    public static final int HeaderGoBackButton = 2131296291;
    public static final int HeaderMyLocationButton = 2131296289;
    public static final int HeaderSearchButton = 2131296290;
    public static final int HeaderSidebarButton = 2131296287;
    public static final int HeaderTitle = 2131296281;
    public static final int HomeAction = 2131296299;
    public static final int HomeStatusButton = 2131296298;
    public static final int Label = 2131296261;
    public static final int LabelSmall = 2131296262;
    public static final int LargeNote = 2131296259;
    public static final int MapAction = 2131296301;
    public static final int MapControl = 2131296300;
    public static final int MenuItem = 2131296303;
    public static final int MenuItemText = 2131296305;
    public static final int MenuItemWithDivider = 2131296304;
    /**
     * Lowest value in the class; NotificationTitle, Title and then the note and label styles
     * follow it in consecutive order.
     */
    public static final int NotificationText = 2131296256;
    public static final int NotificationTitle = 2131296257;
    public static final int OrangeButton = 2131296283;
    public static final int PlainButton = 2131296294;
    public static final int RedButton = 2131296284;
    public static final int ShadowBlack = 2131296267;
    public static final int ShadowConnection = 2131296263;
    public static final int ShadowDark = 2131296265;
    public static final int ShadowDarkUp = 2131296264;
    public static final int ShadowLight = 2131296266;
    public static final int SidebarButton = 2131296297;
    public static final int SmallNote = 2131296260;
    public static final int SuspendButton = 2131296302;
    /**
     * Title sits at 2131296258, between the notification styles and LargeNote, even though it
     * comes last alphabetically.
     */
    public static final int Title = 2131296258;
}
