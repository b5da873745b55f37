/*
 * Parses one server XML response with SAX into a PicScreenDef held in form. startElement resets
 * the text buffer, reads attributes and opens state for menus, datalists, echo blocks, dialogs and
 * tab elements. characters appends text while collection is on, and endElement stores that text
 * into the form or into the object currently open. Open objects live in instance fields and
 * boolean flags that are not reset per document, so the result depends on elements arriving in the
 * nesting order the server uses. Some end tags also act on the app's activity and on
 * PicScreenDef's static handler and pendingEvent.
 */
package app.dal;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.PICmobileApp;
import dk.belnolor.PICmobile.services.BluetoothService;

import java.io.IOException;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/**
 * SAX handler that turns one server XML response into a PicScreenDef. Most values are applied in
 * endElement, once the element's text has been collected. A few elements also start side effects
 * right away: Bluetooth service, location tracking, timers, sounds, vibration and dialogs.
 */
public class PicXmlHandler extends DefaultHandler2 {
    /**
     * Replaced with a new PicScreenDef by every startDocument, so one handler instance can parse
     * several documents in turn.
     */
    PicScreenDef                form;

    /**
     * Created by a Menu start tag that has a non-empty id. The matching end tag adds it to the
     * form only when it closes outside a tabelement.
     */
    private PicMenu             menu;
    /**
     * A fresh entry is made for each menuitem start tag. label, Event and EventType end tags fill
     * it, and the menuitem end tag appends it to menu.
     */
    private PicMenu             menuItem;
    /**
     * Created only for a datalist with a non-empty id. Option end tags add their text to it while
     * inDatalist is true.
     */
    private NamedStringList     datalist;
    /**
     * Field under construction for the current tabelement. Its attributes are read at the start
     * tag. The info, eventinfo, label, Menu and MenuLong end tags write into it, and the
     * tabelement end tag files it on the form by type.
     */
    private PicField            tabElement;

    /**
     * Text of the current element. Every startElement empties it, and characters grows it while
     * inText is true.
     */
    private String              text;
    /**
     * Cleared by every endElement, so characters arriving after a child closes are dropped. At a
     * parent's end tag, text still holds whatever its last child collected.
     */
    private boolean             inText;
    private boolean             inEcho          = false;
    private boolean             inDatalist          = false;
    private boolean             inMenuItem      = false;
    private boolean             inTabElement    = false;
    /**
     * Last TabHdr or tblhdr element filed. Later table rows get it as their parent. startDocument
     * does not clear it, so it carries over to the next document this instance parses.
     */
    private PicField            previousTab;
    /**
     * Set by a dialog start tag. While it is set, startElement only tracks button blocks, and
     * unmatched end tags feed the dialog values.
     */
    private boolean             inDialog            = false;
    private String              title;
    private String              message;
    /**
     * Name of the open dialog button block exactly as spelled in its tag ("positive", "neutral" or
     * "negative"), or empty when none is open. It decides which label and event fields buttonLabel
     * and onClickEvent fill.
     */
    private String              currentButtonPosition = "";
    /**
     * The button labels and events are never cleared after a dialog is built, so they keep their
     * values into any later dialog this instance parses.
     */
    private String              positiveLabel;
    private String              positiveEvent;
    private String              neutralLabel;
    private String              neutralEvent;
    private String              negativeLabel;
    private String              negativeEvent;
    /**
     * eventId attribute of the last eventTimer. The posted runnable reads this field when it
     * fires, so a later eventTimer can change the event a pending timer sends.
     */
    private String              timerEventId;
    /**
     * True only when the last eventTimer's resetOnUserInput attribute was "true", ignoring case.
     * It keeps that value until another eventTimer has the attribute.
     */
    private boolean             resetOnUserInput = false;

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text across several calls, so each piece is appended to text
        // instead of replacing it.
        if (inText)
            text += new String(ch, start, length);
    }

    /**
     * Dispatches on the local name, ignoring case. The first matching branch wins. A Menu inside a
     * tabelement names the field's menu and goes to the later Menu branch; any other closes a menu.
     */
    @Override
    public void endElement(String uri, String name, String qName) {
        // Collection stops first, so no later characters join this element's text.
        inText = false;

        if (name.equalsIgnoreCase("ModuleId")) {
            form.setModuleId(text);
        } else
            if (name.equalsIgnoreCase("ModuleNameSub")) {
                form.setModuleNameSub(text);
            } else
                if (name.equalsIgnoreCase("SystemId")) {
                    form.setSystemId(text);
                }else
                    if(name.equalsIgnoreCase("ModuleIcon")){
                        form.setModuleIcon(text);
                    }else
                        if (name.equalsIgnoreCase("ModuleName")) {
                            form.setModuleName(text);
                        } else
                            if (name.equalsIgnoreCase("Bluetooth")) {
                                // The text is comma-separated: address, mode and an optional
                                // delimiter. With fewer than two parts no service is started. For
                                // example, "A,B,chr()13" passes MAC_ADDRESS "A", MODE "B" and
                                // DELIMITER "\r".
                                final String[] params = text.split(",");
                                if(params.length > 1) {
                                    Intent intent = new Intent(PICmobileApp.instance, BluetoothService.class);
                                    intent.putExtra("MAC_ADDRESS", params[0]);
                                    intent.putExtra("MODE", params[1]);
                                    if(params.length > 2){
                                        // The tokens chr()9, chr()10, chr()12 and chr()13 become
                                        // tab, line feed, form feed and carriage return. Without a
                                        // third part the delimiter is a line feed.
                                        intent.putExtra("DELIMITER", params[2].replace("chr()9", "\t").replace("chr()10","\n").replace("chr()12","\f").replace("chr()13","\r"));
                                    }else{
                                        intent.putExtra("DELIMITER", "\n");
                                    }
                                    PICmobileApp.instance.startService(intent);
                                }
                            } else
                                if (name.equalsIgnoreCase("SessionCode")) {
                                    form.setSessionCode(text);
                                } else
                                    if (name.equalsIgnoreCase("CommInfo")) {
                                        form.setCommInfo(text);
                                    } else
                                        if(name.equalsIgnoreCase("EventId")) {
                                            form.setEventId(text);
                                        } else
                                            if(name.equalsIgnoreCase("Cursor")) {
                                                form.setCursorId(text);
                                            } else
                                                if (name.equalsIgnoreCase("background")) {
                                                    form.setBackgroundImage(text);
                                                } else
                                                    if (name.equalsIgnoreCase("menu") && !inTabElement) {
                                                        form.addMenu(menu);
                                                    } else
                                                        if (name.equalsIgnoreCase("datalist")) {
                                                            // Closing a datalist adds the current list to the
                                                            // form and stops option collection. An option end
                                                            // tag outside a datalist falls through to the echo
                                                            // or dialog handling further down.
                                                            form.addEvent(datalist);
                                                            inDatalist = false;
                                                        } else
                                                            if (name.equalsIgnoreCase("option") && inDatalist) {
                                                                datalist.addItem(text);
                                                            } else
                                                                if (name.equalsIgnoreCase("menuitem")) {
                                                                    // Appends the finished item to whichever menu object
                                                                    // is current when the item closes.
                                                                    menu.addSubmenu(menuItem);
                                                                    inMenuItem = false;
                                                                } else
                                                                    if (name.equalsIgnoreCase("echo")) {
                                                                        inEcho = false;
                                                                    } else
                                                                        if (name.equalsIgnoreCase("location")) {
                                                                            // Location elements do nothing unless
                                                                            // AppUtils.useGps is set. With GPS on, any text
                                                                            // other than single or continuous, including empty
                                                                            // text, stops continuous tracking.
                                                                            if(AppUtils.useGps){
                                                                                if(text.equalsIgnoreCase("single")){
                                                                                    // Only single mode sets locationRequested. Continuous mode
                                                                                    // and stop leave it unchanged.
                                                                                    PICmobileApp.instance.getActivity().locationRequested = true;
                                                                                    PICmobileApp.instance.getActivity().startLocationTracking("SingleGPSTracking", "");
                                                                                }else
                                                                                    if(text.equalsIgnoreCase("continuous")){
                                                                                        PICmobileApp.instance.getActivity().startLocationTracking("ContinuousGPSTracking", "");
                                                                                    }else{
                                                                                        PICmobileApp.instance.getActivity().startLocationTracking("StopContinuousGPSTracking", "");
                                                                                    }
                                                                            }
                                                                        } else
                                                                            if (name.equalsIgnoreCase("tabelement")) {
                                                                                // Files the field by type. TabHdr goes to the action
                                                                                // fields, TabBut to the bottom buttons, and tblhdr,
                                                                                // tblrow, twoliner and tabln to the table list.
                                                                                // bluetooth goes only to form.lastField, and any
                                                                                // other type to the ordinary fields. An empty type
                                                                                // files nothing.
                                                                                inTabElement = false;
                                                                                if(tabElement.getType() != null && !tabElement.getType().equalsIgnoreCase("")) {
                                                                                    // TabHdr and tblhdr elements both become the parent
                                                                                    // for the rows that follow them.
                                                                                    if(tabElement.getType().equalsIgnoreCase("TabHdr")) {

                                                                                        form.addActionField(tabElement);
                                                                                        previousTab = tabElement;
                                                                                    } else
                                                                                        if (tabElement.getType().equalsIgnoreCase("TabBut")) {
                                                                                            form.addBottomButton(tabElement);
                                                                                        } else {
                                                                                            if(tabElement.getType().equalsIgnoreCase("tblhdr")) {
                                                                                                form.addTabField(tabElement);
                                                                                                previousTab = tabElement;
                                                                                            } else
                                                                                                if(tabElement.getType().equalsIgnoreCase("tblrow") || tabElement.getType().equalsIgnoreCase("twoliner") || tabElement.getType().equalsIgnoreCase("tabln")){
                                                                                                    form.addTabField(tabElement);
                                                                                                    if(previousTab != null) {
                                                                                                        // A row filed before any header has no parent.
                                                                                                        // setParent can run after addTabField because the
                                                                                                        // form holds the same object.
                                                                                                        tabElement.setParent(previousTab);
                                                                                                    }
                                                                                                } else
                                                                                                    if (tabElement.getType().equalsIgnoreCase("bluetooth")) {
                                                                                                        // Only the latest bluetooth element is kept, in
                                                                                                        // lastField. It is not added to any field list.
                                                                                                        form.lastField = tabElement;
                                                                                                    } else {
                                                                                                        form.addField(tabElement);
                                                                                                    }
                                                                                        }
                                                                                }
                                                                            } else
                                                                                if (name.equalsIgnoreCase("msg")) {
                                                                                    // Stored as the activity's lastRequest, which
                                                                                    // startDocument cleared at the start of this parse.
                                                                                    PICmobileApp.instance.getActivity().lastRequest = text;
                                                                                } else
                                                                                    if (name.equalsIgnoreCase("eventinfo")) {
                                                                                        tabElement.setEventInfo(text);
                                                                                    } else
                                                                                        if (name.equalsIgnoreCase("info")) {
                                                                                            tabElement.setInfo(text);
                                                                                        } else
                                                                                            if (name.equalsIgnoreCase("label")) {
                                                                                                // Inside a menuitem the label names the menu entry.
                                                                                                // Anywhere else it goes to the current tab element,
                                                                                                // with each literal backslash-n pair replaced by the
                                                                                                // character U+0010.
                                                                                                if (inMenuItem) {
                                                                                                    menuItem.setMenuLabel(text);
                                                                                                } else {
                                                                                                    tabElement.setLabel(text.replace("\\n", "\u0010"));
                                                                                                }
                                                                                            } else
                                                                                                if (name.equalsIgnoreCase("Event")) {
                                                                                                    // Event text that is not an integer becomes 0. For
                                                                                                    // example, "15" gives 15, and "" or "x" gives 0.
                                                                                                    int e = 0;
                                                                                                    try {
                                                                                                        e = Integer.parseInt(text);
                                                                                                    } catch (Exception ex) {}
                                                                                                    menuItem.setEvent(e);
                                                                                                } else
                                                                                                    if (name.equalsIgnoreCase("EventType")) {
                                                                                                        menuItem.setEventType(text);
                                                                                                    } else
                                                                                                        if (name.equalsIgnoreCase("Menu")) {
                                                                                                            // Reached only for a Menu end tag inside a
                                                                                                            // tabelement, where its text is the field's menu id
                                                                                                            // rather than a menu definition.
                                                                                                            tabElement.setMenuId(text);
                                                                                                        } else
                                                                                                            if (name.equalsIgnoreCase("MenuLong")) {
                                                                                                                tabElement.setMenuLongId(text);
                                                                                                            } else

                                                                                                                if (name.equalsIgnoreCase("RememberOnDeviceSearch")) {
                                                                                                                    // True for any text starting with y in either case.
                                                                                                                    // For example, "yes" or "Y" give true, and "no" or
                                                                                                                    // "" give false.
                                                                                                                    form.cached = text.toLowerCase().startsWith("y");

                                                                                                                } else

                                                                                                                if (name.equalsIgnoreCase("eventTimer")) {
                                                                                                                    // Delay text that is not an integer throws into the
                                                                                                                    // empty catch, so no timer is posted and
                                                                                                                    // PicScreenDef.handler is left as it was.
                                                                                                                    try {
                                                                                                                        final int delay = Integer.parseInt(text);
                                                                                                                        // Each eventTimer puts a new main-thread Handler in
                                                                                                                        // PicScreenDef.handler. A runnable posted by an
                                                                                                                        // earlier eventTimer stays queued on the handler
                                                                                                                        // that posted it.
                                                                                                                        PicScreenDef.handler = new Handler(Looper.getMainLooper());

                                                                                                                        if (AppUtils.debugMode)
                                                                                                                            Log.d("PICXMLHandler", "eventTimerHander has been set: " + PicScreenDef.handler);

                                                                                                                        // With resetOnUserInput, the delay and event id are
                                                                                                                        // also kept in PicScreenDef.pendingEvent. For
                                                                                                                        // example, a delay of 30000 with eventId "42" stores
                                                                                                                        // (30000, "42").
                                                                                                                        if (resetOnUserInput)
                                                                                                                            PicScreenDef.pendingEvent = new Pair<>(delay, timerEventId);

                                                                                                                        // The delay is in milliseconds, as postDelayed
                                                                                                                        // expects. When it fires, an allflds request for
                                                                                                                        // timerEventId is sent through the activity the
                                                                                                                        // application holds at that moment.
                                                                                                                        PicScreenDef.handler.postDelayed(new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {
                                                                                                                                if (AppUtils.debugMode)
                                                                                                                                    Log.d("PICXMLHandler", "looper called");
                                                                                                                                PICmobileApp.instance.getActivity().sendRequest(DrawerActivity.currentInstance.buildRequestXml(null, "allflds", timerEventId));
                                                                                                                            }
                                                                                                                        }, delay);
                                                                                                                    } catch (Exception e) {
                                                                                                                    }
                                                                                                                } else if(name.equalsIgnoreCase("playSound")) {
                                                                                                                    Uri soundUri = null;
                                                                                                                    // TYPE_NOTIFICATION and TYPE_ALARM play the device's
                                                                                                                    // default tone of that kind. Any other text is
                                                                                                                    // treated as a file name in the audio cache.
                                                                                                                    if(text.equalsIgnoreCase("TYPE_NOTIFICATION")) {
                                                                                                                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                                                                                    } else if(text.equalsIgnoreCase("TYPE_ALARM")) {
                                                                                                                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                                                                                                                    }

                                                                                                                    if(soundUri != null) {
                                                                                                                        RingtoneManager.getRingtone(PICmobileApp.instance, soundUri).play();
                                                                                                                    } else {
                                                                                                                        FileCache fd = new FileCache("audio");
                                                                                                                        // A file not yet cached is fetched from the /audio/
                                                                                                                        // path and then checked again. If it is still
                                                                                                                        // missing, soundUri stays null and nothing plays.
                                                                                                                        if(!fd.hasCachedFile(text)) {
                                                                                                                            fd.fetchAndSave("/audio/", text);

                                                                                                                            if(fd.hasCachedFile(text)) {
                                                                                                                                soundUri = Uri.fromFile(fd.getFile(text));
                                                                                                                            }
                                                                                                                        } else {
                                                                                                                            soundUri = Uri.fromFile(fd.getFile(text));
                                                                                                                        }

                                                                                                                        if(soundUri != null) {
                                                                                                                            MediaPlayer mediaPlayer = new MediaPlayer();
                                                                                                                            // From API 26 the player gets notification-usage
                                                                                                                            // audio attributes. Older versions set the music
                                                                                                                            // stream type instead.
                                                                                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                                                                                mediaPlayer.setAudioAttributes(
                                                                                                                                        new AudioAttributes.Builder()
                                                                                                                                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                                                                                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                                                                                                                                .build()
                                                                                                                                );
                                                                                                                            } else {
                                                                                                                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                                                                                            }
                                                                                                                            // A file that cannot be opened or prepared is not
                                                                                                                            // played. The player is released when the sound ends
                                                                                                                            // or fails to load.
                                                                                                                            try {
                                                                                                                                mediaPlayer.setDataSource(PICmobileApp.instance, soundUri);
                                                                                                                                mediaPlayer.prepare();
                                                                                                                                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                                                                                                                mediaPlayer.start();
                                                                                                                            } catch (IOException ignored) {
                                                                                                                                mediaPlayer.release();
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                } else if(name.equalsIgnoreCase("vibrate")) {

                                                                                                                    // The vibrate text is a dash-separated list of
                                                                                                                    // milliseconds that alternate off and on, starting
                                                                                                                    // with off, played once because of the -1. For
                                                                                                                    // example, "0-200-100-200" vibrates 200, pauses 100,
                                                                                                                    // then vibrates 200. Text that fails to parse, empty
                                                                                                                    // text included, gives one 500 ms pulse. Below API
                                                                                                                    // 26 every vibrate is a 500 ms pulse.
                                                                                                                    final Vibrator v = (Vibrator) PICmobileApp.instance.getSystemService(PICmobileApp.VIBRATOR_SERVICE);

                                                                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                                                                        try {
                                                                                                                            v.vibrate(VibrationEffect.createWaveform(Arrays.stream(text.split("-")).mapToLong(Long::parseLong).toArray(), -1));
                                                                                                                        } catch (Exception ignored) {
                                                                                                                            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                                                                                                                        }
                                                                                                                    } else {
                                                                                                                        v.vibrate(500);
                                                                                                                    }


                                                                                                                } else if (name.equalsIgnoreCase("dialog")) {
                                                                                                                    inDialog = false; // the dialog element is closed, so no more values are collected for it
                                                                                                                    final PICmobileActivity activity = PICmobileApp.instance.getActivity();
                                                                                                                    AlertDialog.Builder b = AppUtils.createAlertBuilder(activity);
                                                                                                                    // The event ids are copied into final locals, so
                                                                                                                    // each listener keeps the values from when this
                                                                                                                    // dialog closed even if later elements change the
                                                                                                                    // fields.
                                                                                                                    final String posEvent = positiveEvent, neutEvent = neutralEvent, negEvent = negativeEvent;
                                                                                                                    // title and message keep any value from an earlier
                                                                                                                    // dialog when this one has no title or message
                                                                                                                    // element.
                                                                                                                    b.setMessage(message);
                                                                                                                    b.setTitle(title);
                                                                                                                    b.setCancelable(false); // force user to press a button on screen
                                                                                                                    // A button appears only when its label is non-empty.
                                                                                                                    // A button with an empty event just closes the
                                                                                                                    // dialog and sends nothing.
                                                                                                                    if (positiveLabel != null && !positiveLabel.isEmpty()) {
                                                                                                                        b.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(DialogInterface dialog, int i) {
                                                                                                                                Log.d("custDialog", "finalPosBtnEvent contains: " + posEvent);
                                                                                                                                if (posEvent != null && !posEvent.isEmpty()) {
                                                                                                                                    if (posEvent.equalsIgnoreCase("androidPlayStoreUpdateLink")) {
                                                                                                                                        // special event id: open the app's store page instead of sending the event
                                                                                                                                        String packagename = activity.getPackageName();
                                                                                                                                        try {
                                                                                                                                            // Tries the store app through a market URI first,
                                                                                                                                            // and falls back to the web store page when no
                                                                                                                                            // activity can handle it.
                                                                                                                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
                                                                                                                                        } catch (ActivityNotFoundException anfe) {
                                                                                                                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packagename)));
                                                                                                                                        }
                                                                                                                                    } else {
                                                                                                                                        // Any other event is sent as an allflds request
                                                                                                                                        // built by the current DrawerActivity.
                                                                                                                                        activity.sendRequest(DrawerActivity.currentInstance.buildRequestXml(null, "allflds", posEvent));
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }

                                                                                                                    if (neutralLabel != null && !neutralLabel.isEmpty()) {
                                                                                                                        b.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(DialogInterface dialog, int i) {
                                                                                                                                if (neutEvent != null && !neutEvent.isEmpty()) {
                                                                                                                                    // The later-reminder event saves the time through
                                                                                                                                    // AppUtils first, and is then sent to the server
                                                                                                                                    // like any other event.
                                                                                                                                    if(neutEvent.equalsIgnoreCase("androidPlayStoreUpdateLater")){
                                                                                                                                        AppUtils.savePlayStoreUpdateTime();
                                                                                                                                    }
                                                                                                                                    activity.sendRequest(DrawerActivity.currentInstance.buildRequestXml(null, "allflds", neutEvent));

                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }

                                                                                                                    if (negativeLabel != null && !negativeLabel.isEmpty()) {
                                                                                                                        b.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(DialogInterface dialog, int i) {
                                                                                                                                if (negEvent != null && !negEvent.isEmpty()) {
                                                                                                                                    activity.sendRequest(DrawerActivity.currentInstance.buildRequestXml(null, "allflds", negEvent));
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                    // The dialog is not shown here. The builder is left
                                                                                                                    // on the activity as pendingDialog.
                                                                                                                    activity.pendingDialog = b;
                                                                                                                } else { // inside a dialog element: collect title, message and button values
                                                                                                                    if (inDialog) {
                                                                                                                        // Inside a dialog, title and message are taken at
                                                                                                                        // any depth. buttonLabel and onClickEvent count only
                                                                                                                        // while a button block is open.
                                                                                                                        if (name.equalsIgnoreCase("title"))
                                                                                                                            title = text; // set title of dialog

                                                                                                                        if (name.equalsIgnoreCase("message"))
                                                                                                                            message = text;
                                                                                                                        // strings for the labels and events of the buttons
                                                                                                                        if (currentButtonPosition.equalsIgnoreCase("positive")) {
                                                                                                                            if (name.equalsIgnoreCase("buttonLabel"))
                                                                                                                                positiveLabel = text;
                                                                                                                            if (name.equalsIgnoreCase("onClickEvent"))
                                                                                                                                positiveEvent = text;

                                                                                                                            // The button's own end tag closes its block, so the
                                                                                                                            // next button's buttonLabel and onClickEvent go to
                                                                                                                            // that button.
                                                                                                                            if(name.equalsIgnoreCase("positive")){
                                                                                                                                currentButtonPosition = "";
                                                                                                                            }
                                                                                                                        } else if (currentButtonPosition.equalsIgnoreCase("neutral")) {
                                                                                                                            if (name.equalsIgnoreCase("buttonLabel"))
                                                                                                                                neutralLabel = text;
                                                                                                                            if (name.equalsIgnoreCase("onClickEvent"))
                                                                                                                                neutralEvent = text;

                                                                                                                            if(name.equalsIgnoreCase("neutral")){
                                                                                                                                currentButtonPosition = "";
                                                                                                                            }
                                                                                                                        } else if (currentButtonPosition.equalsIgnoreCase("negative")) {
                                                                                                                            if (name.equalsIgnoreCase("buttonLabel"))
                                                                                                                                negativeLabel = text;
                                                                                                                            if (name.equalsIgnoreCase("onClickEvent"))
                                                                                                                                negativeEvent = text;

                                                                                                                            if(name.equalsIgnoreCase("negative")){
                                                                                                                                currentButtonPosition = "";
                                                                                                                            }
                                                                                                                        }
                                                                                                                    } else {
                                                                                                                        // Outside a dialog, an unmatched element inside echo
                                                                                                                        // is stored under its local name. For example,
                                                                                                                        // SubWin with text "x" gives the echo entry SubWin =
                                                                                                                        // "x".
                                                                                                                        if (inEcho) {
                                                                                                                            form.putEcho(name, text);
                                                                                                                        } }
                                                                                                            }
    }

    /**
     * Each parse starts with a fresh PicScreenDef and clears the activity's last request. A msg
     * element later in the document can set it again.
     */
    @Override
    public void startDocument() {
        form = new PicScreenDef();
        // Emptied here so a parse without a msg element leaves no request from the previous
        // response.
        PICmobileApp.instance.getActivity().lastRequest = "";
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // This local title holds the Menu title attribute and hides the dialog title field inside
        // this method.
        String id = null;
        String title = "";
        inText = true;
        // Every start tag resets the buffer, so an element's text is what arrives after its own
        // start tag.
        text = "";

        if (localName.equalsIgnoreCase("Divider")) {
            for(int i =0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);
                if(attName != null) {
                    if(attName.equalsIgnoreCase("size")) {
                        String theValue = attributes.getValue(i);
                        // The size value is parsed as an integer. A non-numeric size throws out of
                        // startElement and ends the parse.
                        form.setDividerSize(Integer.parseInt(theValue));
                    } else {
                        if(attName.equalsIgnoreCase("color")) {
                            String colorValue = attributes.getValue(i);
                            form.setDividerColor(colorValue);
                        }
                    }
                }
            }
        } else

        if (localName.equalsIgnoreCase("eventTimer")) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attName = attributes.getLocalName(i);

                if (attName != null) {
                    if (attName.equalsIgnoreCase("eventId")) {
                        // The timer's eventId is also written to the form as its event id.
                        form.setEventId(attributes.getValue(i));
                        timerEventId = attributes.getValue(i);
                    } else {
                        if (attName.equalsIgnoreCase("resetOnUserInput")) {
                            String theValue =  attributes.getValue(i);
                            // Only "true" in any case turns it on. For example, "yes" gives false.
                            resetOnUserInput = theValue.equalsIgnoreCase("true");
                        }
                    }
                }
            }
        } else
        if (localName.equalsIgnoreCase("datalist")) {
            for (int i = 0; i < attributes.getLength(); i++) {

                String attName = attributes.getLocalName(i);
                if (attName != null) {
                    if (attName.equalsIgnoreCase("id")) {
                        id = attributes.getValue(i);
                    }
                }
            }
            // A datalist without a non-empty id creates no list and leaves inDatalist unchanged.
            if(id != null && id.length() > 0) {

                if(AppUtils.debugMode)
                    Log.d("PICXMLHandler","Doing datalist");

                datalist = new NamedStringList();
                datalist.setName(id);
                inDatalist = true;
            }
        } else
            if (localName.equalsIgnoreCase("Menu")) {
                for (int i = 0; i < attributes.getLength(); i++) {

                    String attName = attributes.getLocalName(i);
                    if (attName != null) {
                        if (attName.equalsIgnoreCase("id")) {
                            id = attributes.getValue(i);
                        } else {
                            if (attName.equalsIgnoreCase("title")) {
                                title = attributes.getValue(i);

                            }
                        }
                    }
                }
                // A Menu without a non-empty id creates no new menu, so menu keeps its previous
                // object.
                if(id != null && id.length() > 0) {
                    menu = new PicMenu();
                    menu.setMenuId(id);
                    menu.setMenuTitle(title);
                }
            } else
                if (localName.equalsIgnoreCase("menuitem")) {
                    menuItem = new PicMenu();
                    inMenuItem = true;
                } else
                    if(localName.equalsIgnoreCase("echo")) {
                        inEcho = true;
                    } else
                    if(localName.equalsIgnoreCase("dialog")) {
                        inDialog = true;
                    } else if(inDialog){
                        if(localName.equalsIgnoreCase("positive") || localName.equalsIgnoreCase("neutral") || localName.equalsIgnoreCase("negative"))
                            currentButtonPosition = localName;
                    } else if (localName.equalsIgnoreCase("tabelement")) {

                        // Each tabelement starts a fresh field. Attributes may come in any order,
                        // and names not listed below are ignored.
                        tabElement = new PicField();
                        inTabElement = true;
                        for (int i = 0; i < attributes.getLength(); i++) {
                            String valType,attName = attributes.getLocalName(i);

                            if (attName != null) {
                                if (attName.equalsIgnoreCase("type")) {
                                    tabElement.setType(attributes.getValue(i));
                                } else
                                    if(attName.equalsIgnoreCase("sens")) {
                                        valType = attributes.getValue(i);
                                        // Enabled unless sens is n or no, ignoring case. For
                                        // example, "N" gives false, while "y" or "" give true.
                                        tabElement.setEnabled(!valType.equalsIgnoreCase("n") && !attributes.getValue(i).equalsIgnoreCase("no"));
                                    } else

                                        if(attName.equalsIgnoreCase("save")) {
                                            valType = attributes.getValue(i);
                                            // Saved only for y or yes, ignoring case. For example,
                                            // "Y" gives true and "true" gives false.
                                            tabElement.setSaveOnPhone(valType.equalsIgnoreCase("y") || attributes.getValue(i).equalsIgnoreCase("yes"));
                                        } else if (attName.equalsIgnoreCase("id")) {
                                            tabElement.setId(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("eventid")) {
                                            tabElement.setEventId(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("eventtype")) {
                                            tabElement.setEventType(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("value")) {
                                            tabElement.setValue(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("block")) {
                                            tabElement.setBlock(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("color")) {
                                            tabElement.setColor(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("f7prog")) {
                                            tabElement.setF7Prog(attributes.getValue(i));
                                        } else if (attName.equalsIgnoreCase("f7fields")) {
                                            tabElement.setF7Fields(attributes.getValue(i));
                                        }
                            }
                        }
                        // For save-on-phone fields, a value stored in the app's preferences
                        // replaces the XML value attribute.
                        if (tabElement.getSaveOnPhone()) {

                            // Any exception while building the key or reading preferences is
                            // swallowed, leaving the value from the XML attribute.
                            try {
                                String preferenceName;

                                String fieldId = tabElement.getId();//fieldId is for eg. 'UNNAMED!0001:900003890:EMT'
                                // SubWin is read from echo values already parsed, so it only
                                // counts if the echo block came earlier in the document. The
                                // demo_1 app, an empty SubWin or util/logon give id + "_prod".
                                // Otherwise the key is id, system id and app name joined by
                                // underscores; for example, id F1, system S and app A give
                                // "F1_S_A".
                                if (form.getSessionAppName().equalsIgnoreCase("demo_1") || form.getEcho("SubWin").isEmpty() || form.getEcho("SubWin").equalsIgnoreCase("util/logon"))
                                {
                                    preferenceName = fieldId + "_prod";
                                } else {
                                    preferenceName = fieldId + "_" + form.getSystemId() + "_" + form.getSessionAppName();
                                }

                                //SaveOnPhone data is stored in the app's private shared preferences

                                //First look for the value stored under the composed name
                                String prefValue = AppUtils.appPrefs.getString(preferenceName, tabElement.getValue());

                                // the value may still be stored in the old format under the plain field id
                                if (AppUtils.appPrefs.contains(tabElement.getId())) {
                                    // Handles values still stored under the bare field id. If the
                                    // composed key gave back the XML value, the old value is read
                                    // and copied to the composed key. For example, XML "A",
                                    // nothing under the composed key and "B" under the id gives
                                    // "B". The old key is removed in either case.
                                    SharedPreferences.Editor editor = AppUtils.appPrefs.edit();
                                    //if nothing was stored under the composed name, use the old value
                                    if(prefValue.equalsIgnoreCase(tabElement.getValue()))
                                    {
                                        //get the old value
                                        prefValue = AppUtils.appPrefs.getString(tabElement.getId(), tabElement.getValue());
                                        //and store it under the composed name
                                        editor.putString(preferenceName,prefValue);
                                    }
                                    // remove the old named one
                                    editor.remove(tabElement.getId());
                                    // apply writes in the background. The value to use is already
                                    // in prefValue, so nothing waits for the write.
                                    editor.apply();
                                }
                                // The field ends up with the stored value, or with its XML value
                                // when neither key holds one.
                                tabElement.setValue(prefValue);
                            } catch (Exception e) {
                            }
                        }
                    }
    }
}
