/*
 * Lists the app variants and maps a directory string to one of them.
 */
package dk.evbefen.borgertip.object;

public enum AppAdaptation
{
    STANDARD,
    LE34,
    FVST,
    Hoor,
    Lolland;

    /***
     * Get enum from string
     * @param app_dir
     * @return
     */
    public static AppAdaptation getAdaptation(String app_dir)
    {
        // The match is exact and case-sensitive: "fugletip" gives FVST, "LE34" gives STANDARD, and
        // a null string throws NullPointerException.
        return(app_dir.equals("le34") ? LE34 : (app_dir.equals("fugletip") ? FVST : (app_dir.equals("hoor") ? Hoor : (app_dir.equals("lolland") ? Lolland : STANDARD))));
    }
}
