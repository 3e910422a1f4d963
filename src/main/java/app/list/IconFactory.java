/*
 * Maps a short code string to a list icon. Named codes give shared resource icons, and a positive
 * integer code gives an ExteriorFirstImage built from that number. Anything else falls back to the
 * caller's default, or to the blank icon. Each named icon is created on first request and cached
 * in a static field, so later calls return the same instance.
 */
package app.list;

import com.pelsabex.autocheck.R;

import app.util.StringUtils;

public class IconFactory {
  /**
   * One cache per named icon, each filled on the first call of its accessor.
   */
  static ListItemImage blankIcon, checklistIcon, searchIcon, keyIcon, redsyncIcon, externalLinkIcon, completeIcon, cancelledIcon;

  public static ListItemImage forCode(String code) {
    return forCodeOrDefault(code, blankIcon());
  }

  /**
   * Codes are matched ignoring case, so "chklst" gives the checklist icon. A code of "0" or "-5"
   * parses but is not positive, so it falls back, and "abc" fails parsing and also falls back. A
   * null dflt becomes the blank icon.
   */
  public static ListItemImage forCodeOrDefault(String code, ListItemImage dflt) {
    if (StringUtils.isEmpty(code)) {
      return orBlank(dflt);
    }
    if (code.equalsIgnoreCase("CHKLST")) {
      return IconFactory.checklistIcon();
    } else if (code.equalsIgnoreCase("KEY")) {
      return IconFactory.keyIcon();
    }else if (code.equalsIgnoreCase("SEARCH")) {
      return IconFactory.searchIcon();
    }else if (code.equalsIgnoreCase("REDSYNC")) {
      return IconFactory.redsyncIcon();
    }else if (code.equalsIgnoreCase("EXTLINK")) {
      return externalLinkIcon();
    } else {
      // A parse failure is caught and drops through to the default return at the end.
      try {
        int resultCode = Integer.parseInt(code);
        if (resultCode <= 0) {
          return orBlank(dflt);
        } else {
          return new ExteriorFirstImage(resultCode);
        }
      } catch (Exception e) {
        // no big deal, just return the default
      }
    }
    return orBlank(dflt);
  }
  private static ListItemImage orBlank(ListItemImage icon) {
    return icon != null ? icon : IconFactory.blankIcon();
  }

  public static ListItemImage cancelledIcon() {
    if ( cancelledIcon == null ) {
      // A grid id of -1 means there is no separate grid image, so ResourceIcon uses the list image
      // in both places.
      cancelledIcon = new ResourceIcon(R.drawable.ic_dashlist_aptcancelled, -1);
    }
    return cancelledIcon;
  }

  public static ListItemImage completeIcon() {
    if ( completeIcon == null ) {
      completeIcon = new ResourceIcon(R.drawable.ic_dashlist_aptcomplete, -1);
    }
    return completeIcon;
  }

  public static ListItemImage blankIcon() {
    if ( blankIcon == null ) {
      blankIcon = new ResourceIcon(R.drawable.ic_dashlist_blank, -1);
    }
    return blankIcon;
  }

  public static ListItemImage checklistIcon() {
    if ( checklistIcon == null ) {
      checklistIcon = new ResourceIcon(R.drawable.ic_dashlist_checklist, R.drawable.ic_dashgrid_checklist);
    }
    return checklistIcon;
  }

  public static ListItemImage externalLinkIcon() {
    if ( externalLinkIcon == null ) {
      externalLinkIcon = new ResourceIcon(R.drawable.ic_dashlist_externallink, -1);
    }
    return externalLinkIcon;
  }

  public static ListItemImage keyIcon() {
    if ( keyIcon == null ) {
      keyIcon = new ResourceIcon(R.drawable.ic_dashlist_key, R.drawable.ic_dashgrid_key);
    }
    return keyIcon;
  }

  public static ListItemImage redsyncIcon() {
    if ( redsyncIcon == null ) {
      redsyncIcon = new ResourceIcon(R.drawable.ic_dashlist_redsync, -1);
    }
    return redsyncIcon;
  }

  public static ListItemImage searchIcon() {
    if ( searchIcon == null ) {
      searchIcon = new ResourceIcon(R.drawable.ic_dashlist_search, R.drawable.ic_action_search);
    }
    return searchIcon;
  }

}
