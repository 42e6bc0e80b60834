/*
 * Holds state shared across the app through static fields, such as the tip id and notification
 * flag written by the cloud-message receiver, plus an Application subclass whose onCreate only
 * logs start-up.
 */
package dk.evbefen.borgertip;

import android.app.Application;

import dk.evbefen.borgertip.object.AddressInfo;
import dk.evbefen.borgertip.object.AttrInfo;
import dk.evbefen.borgertip.object.HelpInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalState extends Application {
    public static AttrInfo CurrentAttrInfo;
    public static HelpInfo CurrentHelpInfo;
    public static String UploadLock = "UPLOAD_LOCK";
    public static String Lock = "LOCK";

    public static String CurrentPicture = "";
    public static int CurrentPictureId = 0;
    public static String CurrentPictureMapped = "";
    public static int CurrentProgressBarId = -1;
    public static boolean Upgraded = false;
    public static boolean CalledFromNotification = false;

    public static HashMap<Integer, String> CurrentRequiredMessages = new HashMap<>();
    public static HashMap<Integer, String> CurrentImagePaths = new HashMap<>();
    public static ArrayList<AddressInfo> SearchResult = new ArrayList<>();
    /**
     * -1 means no tip is selected; the cloud-message receiver sets it from the digits after "#".
     */
    public static int CurrentTipId = -1;
    public static boolean HasJustSubmitted = false;

    @Override
    public void onCreate() {
        // Logged before the super call; the static fields above get their initial values back only
        // when the process is restarted.
        Utils.log("Application created");

        super.onCreate();
    }
}
