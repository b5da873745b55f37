/*
 * Holds the parsed state of one server screen: plain, tab and action fields, bottom buttons,
 * menus, named events and echo key/value pairs, filled in through the add and set methods and read
 * back by the UI. Its main output is buildRequestXml, which writes the screen identity, device
 * details, sensor readings, an optional location and the fields of the chosen block into an
 * ISO-8859-1 request document. addField and addTabField also append a ScreenItem, so screenItems
 * follows both field lists in insertion order. The static handler and pendingEvent are shared by
 * every instance, and the text lookups by id, label and name ignore case.
 */
package app.dal;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.core.text.TextUtilsCompat;

import app.dal.PicScreens.ScreenItem;
import app.editor.PicTableRowView;
import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.services.SensorService;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A PicScreenDef is the representation of the data model for a screen. It contains which fields the
 * screen has and what their values are, as well as its menus, events and echo values. It can
 * represent the screen as a request XML String.
 */
public class PicScreenDef implements Serializable {
  /**
   * Static, so one value is shared by every screen definition.
   */
  public static Handler handler;
  public static Pair<Integer, String> pendingEvent;
  private String backgroundImage;
  /**
   * Stays null until setCommInfo runs; hasCommInfo tests only for null, while buildRequestXml also
   * leaves the element out for an empty value.
   */
  private String commInfo = null;
  private String cursorId;
  private int dividerSize;
  private String dividerColor;
  private LinkedList<PicField> fields = new LinkedList<PicField>();
  /**
   * An action field whose info is non-empty counts as linked and is shown through
   * createActionView; one with null or empty info is plain and feeds getFirstActionText.
   */
  private LinkedList<PicField> actionFields = new LinkedList<PicField>();
  private ArrayList<PicField> tabFields = new ArrayList<PicField>();
  /**
   * Written only through putEcho; being a HashMap, its entries are written into the request in no
   * fixed order.
   */
  private Map<String, String> echoMap = new HashMap<String, String>();
  private String eventId;
  private String moduleId;
  private String moduleIcon;
  private String moduleName;
  private String moduleNameSub;
  private String sessionCode;
  private String systemId;
  private LinkedList<NamedStringList> events = new LinkedList<NamedStringList>();
  private LinkedList<PicField> bottomButtons = new LinkedList<PicField>();
  private LinkedList<PicMenu> menus = new LinkedList<PicMenu>();

  private String subLabel = "";
  private String subContent = "";

  public boolean hostChanged = false;
  public boolean cached = false;
  public PicField firstField = null;
  /**
   * When set, buildRequestXml writes this field after the regular fields, using the same block
   * rules.
   */
  public PicField lastField = null;

  /**
   * Gets one entry per addField or addTabField call; getScreenItems may empty it.
   */
  private ArrayList<ScreenItem> screenItems = new ArrayList<ScreenItem>();

  /**
   * Joins each button's toString with no separator; used only by toString.
   */
  private String bottomButtonsText() {
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < bottomButtons.size(); i++) {
      result.append(bottomButtons.get(i).toString());
    }
    return result.toString();
  }

  /**
   * Parses the value of a field and possibly encodes it before returning its XML representation.
   *
   * @param pf The field to get the XML string representation for. The value of this will be
   *     included in the XML.
   * @return the XML representation for a field.
   */
  private String tabElementXml(PicField pf) {

    String out;
    // The value is trimmed before encoding and sending, so getValue must not return null here.
    String value = pf.getValue().trim();
    String type = pf.getType();

    // Password fields are sent in encoded form.
    if (type.equalsIgnoreCase("editor") && pf.getName().equalsIgnoreCase("password")) {
      // Stays empty when encoding throws, and the trimmed plain value is then kept.
      String encoded = "";
      try {
        encoded = PasswordEncoder.encode(value);
      } catch (Exception e) {
        Log.e("", "Unable to encode password");
      }
      if (!encoded.isEmpty()) {
        value = "" + encoded;
      }
    }

    // Creates the XML format for a field.
    out =
        "<TabElement type=\""
            + xmlEscape(type)
            + ""
            + xmlEscape(pf.getId())
            + "\" value=\""
            + xmlEscape(value)
            + "";
    return out;
  }

  /**
   * Creates a query string parsed version of all the echo parameters.
   *
   * @return string query representation for echo data.
   */
  private String echoQuery() {
    // Produces key=value pairs, each followed by an ampersand, so {a=1} gives "a=1&"; nothing is
    // URL-encoded. Only toString uses it.
    StringBuilder result = new StringBuilder();

    for (Map.Entry<String, String> entry : echoMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      result.append(key);
      result.append("=");
      result.append(value);
      result.append("&");
    }
    return result.toString();
  }

  /**
   * Creates a string representation for field details.
   *
   * @return All fields in this.fields as a Stringed format.
   */
  private String fieldsText() {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      result.append(fields.get(i).toString());
    }
    return result.toString();
  }

  /**
   * Creates a comma separated string representation of a sensors values.
   *
   * @param values array of float values representing the value.
   * @return String formatted version of the float array
   */
  private String sensorValuesText(float[] values) {
    // Each value gets a leading comma, and substring(1) then drops the first one, so {1.0f, 2.5f}
    // becomes "1.0,2.5". An empty array makes substring(1) throw, so callers must pass at least
    // one value.
    StringBuilder text = new StringBuilder();
    for (float f : values) {
      text.append(",");
      text.append(f);
    }
    return text.substring(1);
  }

  /**
   * Any exception, such as a malformed percent escape, makes it return the raw value instead.
   */
  public String decodedModuleNameSub() {
    try {
      return URLDecoder.decode(moduleNameSub, "ISO-8859-1");
    } catch (Exception e) {
      return moduleNameSub;
    }
  }

  public ArrayList<ScreenItem> getScreenItems() {
    // With no tab fields the list is emptied before it is returned; the clear is lasting, so the
    // list stays empty until addField or addTabField add to it again.
    if (tabFields.size() == 0) {
      screenItems.clear();
    }
    return screenItems;
  }

  public String getSessionCode() {
    return sessionCode;
  }

  public String getSystemId() {
    return systemId;
  }

  public ArrayList<PicField> getTabFields() {
    return tabFields;
  }

  /**
   * Creates a new PicTableRowView based on a first action field or returns null.
   *
   * @param ctx the Context to use to initialize the view.
   * @return return a new PicTableRowView or null.
   */
  public PicTableRowView createActionView(Context ctx) {
    // Only the first linked action field gets a view, in simple mode; with none the result is
    // null.
    for (PicField af : actionFields) {
      // If an PicFields action info is represented return a new PicTableRowView.
      if (af.getInfo() != null && !af.getInfo().isEmpty()) {
        PicTableRowView rv = new PicTableRowView(ctx);
        rv.setSimpleMode(true);
        rv.setPICfield(af);
        return rv;
      }
    }
    return null;
  }

  /**
   * Finds a normal non linked action field and gets and decodes its value returning it.
   *
   * @return return String value of found action field or null.
   */
  public String getFirstActionText() {
    for (PicField af : actionFields) {
      // Linked fields are skipped; the first plain field decides the result.
      if (af.getInfo() != null && !af.getInfo().isEmpty()) {
        continue;
      }
      String label = af.getLabel();
      try {
        label = URLDecoder.decode(label, "ISO-8859-1");
      } catch (Exception ignored) {
        if (AppUtils.debugMode) {
          Log.d("", ignored.getMessage());
        }
      }
      // When the field has an event id and event info, the decoded info goes on a second line,
      // e.g. label "Save" and info "Stores+it" give "Save\nStores it".
      if (af.getEventId() != null && !af.getEventInfo().isEmpty()) {
        String eventInfo = af.getEventInfo();
        try {
          eventInfo = URLDecoder.decode(eventInfo, "ISO-8859-1");
        } catch (Exception ignored) {
          if (AppUtils.debugMode) {
            Log.d("", ignored.getMessage());
          }
        }

        label += "\n" + eventInfo;
      }
      // Returns on the first plain field, so later plain fields are never read.
      return label;
    }
    return null;
  }

  /**
   * Returns the second dot separated part of the session code.
   *
   * @return the second part of the session code, or "demo_1" if there is none
   */
  public String getSessionAppName() {
    // A session code "abc.shop.1" gives "shop". A code with no dot makes index 1 out of range, and
    // a null code throws on split; both are caught and return "demo_1".
    try {
      String[] sessionCodes = sessionCode.split("\\.");
      return sessionCodes[1];
    } catch (Exception ex) {
      return "demo_1";
    }
  }

  /**
   * Package-private; an empty string still counts as present here.
   */
  boolean hasCommInfo() {
    return commInfo != null;
  }

  /**
   * Checks the Screen for action field with action info value.
   *
   * @return true if any action field has action info.
   */
  public boolean hasLinkedActions() {
    for (PicField af : actionFields) {
      if (af.getInfo() != null && !af.getInfo().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when at least one action field has null or empty info; an empty list gives false.
   */
  public boolean hasPlainActions() {
    for (PicField af : actionFields) {
      if (af.getInfo() != null && !af.getInfo().isEmpty()) {
        continue;
      }
      return true;
    }
    return false;
  }

  public void setBackgroundImage(String backgroundImage) {
    this.backgroundImage = backgroundImage;
  }

  public void setCommInfo(String commInfo) {
    this.commInfo = commInfo;
  }

  public void setCursorId(String cursorId) {
    this.cursorId = cursorId;
  }

  public void setDividerColor(String dividerColor) {
    this.dividerColor = dividerColor;
  }

  public void setDividerSize(int dividerSize) {
    this.dividerSize = dividerSize;
  }

  public void setEventId(String eventId) {
    this.eventId = eventId;
  }

  public void setModuleIcon(String moduleIcon) {
    this.moduleIcon = moduleIcon;
  }

  public void setModuleId(String moduleId) {
    this.moduleId = moduleId;
  }

  public void setModuleName(String value) {
    moduleName = value;
  }

  public void setModuleNameSub(String value) {
    this.moduleNameSub = value;
  }

  public void setSessionCode(String sessionCode) {
    this.sessionCode = sessionCode;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  /**
   * Build an XML representation of this PicScreenDef to be sent as a request to the server.
   *
   * @param eventField The field this xml is being built for and that the data originated from.
   * @param eventBlock The block this xml is being built for.
   * @param eventType The event for this data.
   * @return returns an XML of this PicScreenDef and value of all fields.
   */
  public String buildRequestXml(PicField eventField, String eventBlock, String eventType) {
    AppLogger.saveAll();
    // On logon screens, recognised by the module id or the SubWin echo, each spinner's value picks
    // the host: "sys:host" sets system id "sys" and hands "host" to ServerClient, while a value
    // without a colon clears both.
    if (DrawerActivity.currentInstance.getModuleId().contains("util.logon")
        || DrawerActivity.currentInstance.getEcho("SubWin").contains("util/logon")) {
      for (final PicField field : fields) {
        if (field.getType().equalsIgnoreCase("spinner")) {
          if (field.getValue().contains(":")) {
            String tmpHost = field.getValue().split(":")[1];
            setSystemId(field.getValue().split(":")[0]);
            ServerClient.setHost(tmpHost);
            if (AppUtils.debugMode) {
              Log.i("", "Setting Host");
            }
          } else {
            setSystemId("");
            ServerClient.resetHost();
            if (AppUtils.debugMode) {
              Log.i("", "Removing Host");
            }
          }
          // With no system id, a worker thread asks ServerClient.selectHost for a host. join()
          // blocks this call until that thread ends, so any derived id is in place before the XML
          // below reads getSystemId.
          if (getSystemId().matches("") || getSystemId().isEmpty()) {
            try {
              Thread thread =
                  new Thread(
                      new Runnable() {

                        @Override
                        public void run() {
                          String tmp = ServerClient.selectHost();
                          tmp = tmp.replaceAll("https://", "");
                          String[] hostSplit = tmp.split("\\.");
                          if (hostSplit != null && hostSplit.length > 0) {
                            String removeLogin = hostSplit[0].replaceAll("login", "");

                            String value = field.getValue();
                            // Only an empty field value is filled in, and only with a non-empty
                            // derived name.
                            if (value.matches("") && !value.equalsIgnoreCase(removeLogin)) {
                              field.setValue(removeLogin);
                              setSystemId(removeLogin);
                            }
                          }
                        }
                      });
              thread.start();
              thread.join();
            } catch (InterruptedException e) {
              // An interrupt while waiting is rethrown unchecked, so the request is not built.
              throw new RuntimeException(e);
            }
          }
        }
      }
    }
    StringBuilder xmlBuilder = new StringBuilder();
    xmlBuilder.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>");
    xmlBuilder.append("<PicAppReq>");
    xmlBuilder.append("<ModuleId>");
    xmlBuilder.append(xmlEscape(getModuleId()));
    xmlBuilder.append("</ModuleId>");
    xmlBuilder.append("<SystemId>");
    xmlBuilder.append(xmlEscape(getSystemId()));
    xmlBuilder.append("</SystemId>");
    xmlBuilder.append("<SessionCode>");
    xmlBuilder.append(xmlEscape(getSessionCode()));
    xmlBuilder.append("</SessionCode>");

    String tmpCommInfo = commInfo;
    try {
      // A null commInfo makes decode throw; that is ignored, and the null check below then leaves
      // the element out.
      tmpCommInfo = URLDecoder.decode(tmpCommInfo, "ISO-8859-1");
    } catch (Exception ignored) {
    }
    if (tmpCommInfo != null && !tmpCommInfo.isEmpty()) {
      xmlBuilder.append("<CommInfo>");
      xmlBuilder.append(xmlEscape(tmpCommInfo));
      xmlBuilder.append("</CommInfo>");
    }

    // The EventId element carries the eventType argument; the eventId field set by setEventId is
    // not written here.
    if (eventType != null && eventType.length() > 0) {
      xmlBuilder.append("<EventId>");
      xmlBuilder.append(xmlEscape(eventType));
      xmlBuilder.append("</EventId>");
    }
    if (eventField != null && eventField.getId() != null && eventField.getId().length() > 0) {
      xmlBuilder.append("<EventField>");
      xmlBuilder.append(xmlEscape(eventField.getId()));
      xmlBuilder.append("</EventField>");
    }
    if (SensorService.hasActiveSensors()) {
      // Each sensor becomes "$type#values", and the first "$" is cut off below, so pairs
      // (1,[0.5,2.0]) and (4,[9.0]) give "1#0.5,2.0$4#9.0".
      List<Pair<Integer, float[]>> pairs = SensorService.getAllSensorValues();

      xmlBuilder.append("<Sensors>");
      StringBuilder sensorLongString = new StringBuilder();
      for (Pair<Integer, float[]> pair : pairs) {
        sensorLongString.append("$");
        sensorLongString.append(pair.first);
        sensorLongString.append("#");
        sensorLongString.append(this.sensorValuesText(pair.second));
      }

      // An empty sensor list leaves an empty string, and substring(1) throws; the catch leaves the
      // Sensors element empty.
      try {
        xmlBuilder.append(sensorLongString.substring(1));
      } catch (StringIndexOutOfBoundsException e) {
      }

      xmlBuilder.append("</Sensors>");
    }
    // Beside the echo entries, this element also carries the run mode, OS, app version, device
    // identity and an optional location.
    xmlBuilder.append("<Echo>");

    for (Map.Entry<String, String> entry : echoMap.entrySet()) {
      xmlBuilder.append("<");
      xmlBuilder.append(xmlEscape(entry.getKey()));
      xmlBuilder.append(">");
      xmlBuilder.append(xmlEscape(entry.getValue()));
      xmlBuilder.append("</");
      xmlBuilder.append(xmlEscape(entry.getKey()));
      xmlBuilder.append(">");
    }
    xmlBuilder.append("<RunMode>2</RunMode>");
    xmlBuilder.append("<OS>android</OS>");
    xmlBuilder.append("<OSVersion>");
    xmlBuilder.append(Build.VERSION.RELEASE);
    xmlBuilder.append("</OSVersion>");
    // When appVersion is null a version element holding "error" is written instead of AppVersion.
    if (AppUtils.appVersion == null) {
      xmlBuilder.append("<version>error</version>");
    } else {
      xmlBuilder.append("<AppVersion>");
      xmlBuilder.append(AppUtils.appVersion);
      xmlBuilder.append("</AppVersion>");
    }
    xmlBuilder.append("<deviceName>");
    xmlBuilder.append(Build.MANUFACTURER);
    xmlBuilder.append(" ");
    xmlBuilder.append(Build.DEVICE);
    xmlBuilder.append("</deviceName>");
    xmlBuilder.append("<androidId>");
    xmlBuilder.append(PICmobileActivity.androidId);
    xmlBuilder.append("</androidId>");
    xmlBuilder.append("<deviceId>");
    xmlBuilder.append(xmlEscape(PICmobileActivity.registrationId));
    xmlBuilder.append("</deviceId>");

    if (PICmobileApp.instance.getActivity().locationRequested) {
      // The flag is reset at once, so the location goes out with only one request per location
      // request.
      PICmobileApp.instance.getActivity().locationRequested = false;
      Location location = PICmobileActivity.lastLocation;
      if (location != null) {
        try {
          // Send location data
          double lat = location.getLatitude();
          double lng = PICmobileActivity.lastLocation.getLongitude();
          xmlBuilder.append("<location>");
          xmlBuilder.append("<latitude>");
          xmlBuilder.append(lat);
          xmlBuilder.append("</latitude>");
          xmlBuilder.append("<longitude>");
          xmlBuilder.append(lng);
          xmlBuilder.append("</longitude>");
          xmlBuilder.append("</location>");
        } catch (Exception ignored) {
        }
      }
    }
    xmlBuilder.append("</Echo>");

    if (!subContent.isEmpty()) {
      xmlBuilder.append("<Sub>");
      xmlBuilder.append("");
      xmlBuilder.append(xmlEscape(subLabel));
      xmlBuilder.append("");
      xmlBuilder.append("");
      xmlBuilder.append(xmlEscape(subContent));
      xmlBuilder.append("");
      xmlBuilder.append("</Sub>");
    }

    // The fields are wrapped in an element whose tag name is the escaped module id.
    xmlBuilder.append("<");
    xmlBuilder.append(xmlEscape(getModuleId()));
    xmlBuilder.append(">");

    for (PicField pf : fields) {
      // Space and button fields are never sent.
      if (pf.getType().equalsIgnoreCase("space") || pf.getType().equalsIgnoreCase("button")) {
        continue;
      }
      // A split value is sent as its code alone; the field keeps its whole value.
      String fieldValue = pf.getValue();
      if (pf.getType().equalsIgnoreCase("editorsplit")) {
        // E.g. "A1#Alpha" is sent as "A1"; a value without "#", or the single character "#", is
        // sent empty.
        if (pf.getValue().contains("#") && pf.getValue().length() > 1) {
          pf.setValue(pf.getValue().split("#")[0]);
        } else {
          pf.setValue("");
        }
      }
      // For block "self" or "this" the event field itself is sent; a field is also sent when its
      // block equals eventBlock ignoring case, and every field goes out when eventBlock is "" or
      // "allflds". eventBlock must not be null.
      if ((eventBlock.equalsIgnoreCase("self") || eventBlock.equalsIgnoreCase("this"))
          && eventField != null
          && eventField.equals(pf)) {
        xmlBuilder.append(tabElementXml(pf));
      } else if (pf.getBlock().equalsIgnoreCase(eventBlock) || eventBlock.equalsIgnoreCase("") || eventBlock.equalsIgnoreCase("allflds")) {
        xmlBuilder.append(tabElementXml(pf));
      }
      // Puts the whole value back after the split code was written, so the model keeps what the
      // user chose.
      pf.setValue(fieldValue);
    }
    if (lastField != null) {
      if ((eventBlock.equalsIgnoreCase("self") || eventBlock.equalsIgnoreCase("this"))
              && eventField != null
              && eventField.equals(lastField)
          || lastField.getBlock().equalsIgnoreCase(eventBlock)
          || eventBlock.equalsIgnoreCase("") || eventBlock.equalsIgnoreCase("allflds")) {
        xmlBuilder.append(tabElementXml(lastField));
      }
    }
    // A tab field is sent when it is the event field, or when eventBlock is "" or "Selectflds" and
    // the field's type is TabLn.
    for (PicField pf : tabFields) {
      if ((eventField != null && eventField.equals(pf))
          || (eventBlock.equalsIgnoreCase("") && pf.getType().equalsIgnoreCase("TabLn"))
          || (eventBlock.equalsIgnoreCase("Selectflds")
              && pf.getType().equalsIgnoreCase("TabLn")
              && pf.getValue().trim().startsWith(""))) {
        xmlBuilder.append(tabElementXml(pf));
      }
    }

    xmlBuilder.append("</");
    xmlBuilder.append(xmlEscape(getModuleId()));
    xmlBuilder.append(">");
    xmlBuilder.append("<ClientSettings>");
    // Every stored setting is written as one escaped list, such as "[a=1, b=true]".
    xmlBuilder.append(
        xmlEscape(Arrays.toString(AppUtils.settingsPrefs.getAll().entrySet().toArray())));
    xmlBuilder.append("</ClientSettings>");
    xmlBuilder.append("</PicAppReq>");

    return xmlBuilder.toString();
  }

  /**
   * Encodes a string so it may be used raw inside an Xml without breaking or altering.
   *
   * @param value the input string to encode
   * @return return a encoded string.
   */
  public String xmlEscape(String value) {
    // A null value becomes empty; otherwise htmlEncode escapes the characters that have a markup
    // meaning, such as <, > and &.
    if (value == null) {
      return "";
    }
    return TextUtilsCompat.htmlEncode(value);
  }

  public void addBottomButton(PicField pf) {
    bottomButtons.add(pf);
  }

  void addEvent(NamedStringList newEvent) {
    events.add(newEvent);
  }

  public void putEcho(String k, String v) {
    // A key or value that is empty after trimming is ignored, so this cannot clear an entry; a
    // null key or value throws.
    if (k.trim().length() > 0 && v.trim().length() > 0) {
      echoMap.put(k, v);
    }
  }

  public void addField(PicField pf) {
    // Adds a ScreenItem too, so getScreenItems keeps the screen order of plain and tab fields.
    screenItems.add(new ScreenItem(pf));
    fields.add(pf);
  }

  public void addActionField(PicField pf) {
    actionFields.add(pf);
  }

  void addMenu(PicMenu menu) {
    menus.add(menu);
  }

  public void addTabField(PicField pf) {
    screenItems.add(new ScreenItem(pf));
    tabFields.add(pf);
  }

  public String getBackgroundImage() {
    return backgroundImage;
  }

  public LinkedList<PicField> getBottomButtons() {
    return bottomButtons;
  }

  public String getDividerColor() {
    return dividerColor;
  }

  public int getDividerSize() {
    return dividerSize;
  }

  /**
   * A missing key gives "", the same as a blank value, so callers can chain string calls without a
   * null check.
   */
  public String getEcho(String key) {
    if (echoMap.containsKey(key)) {
      return echoMap.get(key);
    } else {
      return "";
    }
  }

  /**
   * Searches only the plain fields, matching the id ignoring case; the first match wins and no
   * match gives "".
   */
  public String getFieldValue(String name) {
    for (int i = 0; i < this.getFields().size(); i++) {
      PicField temp = this.getFields().get(i);
      if (temp.getId().equalsIgnoreCase(name)) {
        return temp.getValue();
      }
    }
    return "";
  }

  public LinkedList<PicField> getFields() {
    return fields;
  }

  /**
   * Checks only top-level menus, not their submenus; a null id is skipped.
   */
  public PicMenu findMenuById(String name) {
    for (PicMenu i : menus) {
      if (i.getMenuId() != null && i.getMenuId().equalsIgnoreCase(name)) {
        return i;
      }
    }
    return null;
  }

  /**
   * Depth-first: a node is tested before its children, and the first match in list order is
   * returned.
   */
  public PicMenu findMenuByEvent(PicMenu menu, int event) {
    if (menu == null) {
      return null;
    }
    if (menu.getEvent() != null && menu.getEvent() == event) {
      return menu;
    }
    List<PicMenu> list = menu.getSubmenu();
    for (PicMenu i : list) {
      PicMenu found = findMenuByEvent(i, event);
      if (found != null) {
        return found;
      }
    }

    return null;
  }

  /**
   * Compares the menu label, not its title, ignoring case, depth-first like findMenuByEvent.
   */
  public PicMenu findMenuByTitle(PicMenu menu, String title) {
    if (menu == null) {
      return null;
    }
    if (menu.getMenuLabel() != null && menu.getMenuLabel().equalsIgnoreCase(title)) {
      return menu;
    }
    List<PicMenu> list = menu.getSubmenu();
    for (PicMenu i : list) {
      PicMenu found = findMenuByTitle(i, title);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  public String getMenuText() {
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < menus.size(); i++) {
      result.append(menus.get(i).toString());
    }
    return result.toString();
  }

  public String getModuleId() {
    return moduleId;
  }

  public String getDecodedModuleName() {
    try {
      return URLDecoder.decode(moduleName, "ISO-8859-1");
    } catch (Exception e) {
      return moduleName;
    }
  }

  /**
   * Names are compared ignoring case, and the first match in insertion order is returned.
   */
  public NamedStringList findEvent(String name) {
    for (NamedStringList nsl : events) {
      if (nsl.getName().equalsIgnoreCase(name)) {
        return nsl;
      }
    }
    return null; // No such event defined for screen
  }

  /**
   * The nested helpers write the echo map as a query string and the fields, menus and buttons as
   * their joined toString output.
   */
  @Override
  public String toString() {
    return "PICscreenDef [moduleId="
        + moduleId
        + ", systemId="
        + systemId
        + ", sessionCode="
        + sessionCode
        + ", cursorId="
        + cursorId
        + ", echoMap="
        + echoQuery()
        + ", eventId="
        + eventId
        + ", fieldsList="
        + fieldsText()
        + ", moduleIcon="
        + moduleIcon
        + ", moduleName ="
        + moduleName
        + ", moduleNameSub"
        + moduleNameSub
        + ", menulist="
        + getMenuText()
        + ", BottomButtonlist="
        + bottomButtonsText()
        + ", dividerSize="
        + dividerSize
        + ", dividerColor="
        + dividerColor
        + ", backgroundImage="
        + backgroundImage
        + "]";
  }
}
