/*
 * Holds process-wide state shared between activities in the single Application instance. Fields
 * for the currently chosen station correspond by name to the DBAdapter columns, and they sit
 * alongside further int, long, double and boolean values. Activities write values through the
 * setters and read them back later through the getters. Nothing is persisted, so every field
 * returns to its default of 0, false or null when the process ends. The four getStr methods return
 * fixed lists of choices, each entry ending in '#'.
 */
package de.th.radioboy;

import android.app.Application;

@SuppressWarnings("CanBeFinal")
public class Global extends Application {

    private int FirstVisibleItem;
    /**
     * Both timestamps are plain long values that nothing in this class sets, so they read 0 until
     * an activity stores one.
     */
    private long TimeStampUser;
    private long TimeStampAkt;
    private double DatenVolumen;
    private int DsID;                   // ID Wert für den Treffer
    /**
     * These station fields correspond by name to the DBAdapter columns. The ints and booleans are
     * primitives, so a NULL coming from the database cannot be held here and must be mapped to a
     * value by the caller.
     */
    private String SenderName;
    private int TabPosition;
    private int SenderNummer;
    private String SenderUrl;
    private String SenderGenre;
    private String SenderLand;
    private String SenderOrt;
    private String SenderSprache;
    private String SenderBitrate;
    private String SenderLink;
    private String SenderBild;
    private int SenderAbsenkung;
    private boolean SenderIsPrivat;
    private boolean SenderIsFavorit;
    /**
     * String fields default to null, so callers that read them before any setter has run must
     * handle null.
     */
    private String SenderListeVersion;
    private String SenderListeDatum;
    /**
     * These flags are only set and read from outside the class, and no method here resets them, so
     * a flag stays true until a caller clears it.
     */
    private boolean EingehenderAnruf;
    private boolean KommeVonSuche;
    private boolean KommeVonEdit;
    private boolean KommeVonAdd;

    public int getFirstVisibleItem() {
        return FirstVisibleItem;
    }

    public void setFirstVisibleItem(int var) { FirstVisibleItem = var; }

    public long getTimeStampUser() {
        return TimeStampUser;
    }

    public void setTimeStampUser(long var) { TimeStampUser = var; }

    public long getTimeStampAkt() {
        return TimeStampAkt;
    }

    public void setTimeStampAkt(long var) { TimeStampAkt = var; }

    public double getDatenVolumen() { return DatenVolumen; }

    public void setDatenVolumen(double var) { DatenVolumen = var; }

    public int getDsID() {
        return DsID;
    }

    public void setDsID(int var) {
        DsID = var;
    }

    public String getSenderName() {
        return SenderName;
    }

    public void setSenderName(String var) {
        SenderName = var;
    }

    public int getTabPosition() {return TabPosition;}

    public void setTabPosition(int var) {
        TabPosition = var;
    }

    public int getSenderNummer() {return SenderNummer;}

    public void setSenderNummer(int var) {
        SenderNummer = var;
    }

    public String getSenderUrl() {
        return SenderUrl;
    }

    public void setSenderUrl(String var) {
        SenderUrl = var;
    }

    public String getSenderGenre() {
        return SenderGenre;
    }

    public void setSenderGenre(String var) {
        SenderGenre = var;
    }

    public String getSenderLand() {
        return SenderLand;
    }

    public void setSenderLand(String var) {
        SenderLand = var;
    }

    public String getSenderOrt() {
        return SenderOrt;
    }

    public void setSenderOrt(String var) {SenderOrt = var; }

    public String getSenderSprache() {
        return SenderSprache;
    }

    public void setSenderSprache(String var) {
        SenderSprache = var;
    }

    public String getSenderBitrate() {
        return SenderBitrate;
    }

    public void setSenderBitrate(String var) {
        SenderBitrate = var;
    }

    public String getSenderLink() { return SenderLink; }

    public void setSenderLink(String var) {
        SenderLink = var;
    }

    public String getSenderBild() {
        return SenderBild;
    }

    public void setSenderBild(String var) {
        SenderBild = var;
    }

    public int getSenderAbsenkung() {return SenderAbsenkung;}

    public void setSenderAbsenkung(int var) {SenderAbsenkung = var; }

    public boolean getSenderIsPrivat() {return SenderIsPrivat;}

    public void setSenderIsPrivat(boolean var) {SenderIsPrivat = var; }

    public boolean getSenderIsFavorit() {return SenderIsFavorit;}

    public void setSenderIsFavorit(boolean var) {SenderIsFavorit = var; }

    public String getSenderListeVersion() { return SenderListeVersion; }

    public void setSenderListeVersion(String var) { SenderListeVersion = var; }

    public String getSenderListeDatum() { return SenderListeDatum; }

    public void setSenderListeDatum(String var) { SenderListeDatum = var; }

    public boolean getEingehenderAnruf() { return EingehenderAnruf; }

    public void setEingehenderAnruf(boolean var) { EingehenderAnruf = var; }

    public boolean getKommeVonSuche() { return KommeVonSuche; }

    public void setKommeVonSuche(boolean var) { KommeVonSuche = var; }

    public boolean getKommeVonEdit() { return KommeVonEdit; }

    public void setKommeVonEdit(boolean var) { KommeVonEdit = var; }

    public boolean getKommeVonAdd() { return KommeVonAdd; }

    public void setKommeVonAdd(boolean var) { KommeVonAdd = var; }

    /**
     * Every entry ends with '#', so split("#") yields the seven values 32 through 256 without an
     * empty last element, because String.split drops trailing empty strings.
     */
    public String getStrBitrates(){
        return "32#64#96#128#160#192#256#";
    }

    public String getStrGenres(){
        // Each literal piece ends with '#', which keeps the names at the joins apart; without it
        // 'BritPop' and 'Cabaret' would fuse into a single entry.
        return "00s#50s#60s#70s#80s#90s#Acapella#Acid#Acoustic#Album Rock#Alternative#Alternative Rock#" +
                "Ambient#Avantgarde#Ballad#Bass#Beat#Bebob#Big Band#Black Metal#Bluegrass#Blues#BritPop#" +
                "Cabaret#Celtic#Chanson#Charts#Chillout#Chorus#Christian#Classic Rock#Classical#Club#" +
                "Club-House#Comedy#Crossover#Dance#Dance Hall#Darkwave#Death Metal#Disco#Dream#" +
                "Drum Solo#Drum-Bass#Easy Listening#Electro#Eurodance#Euro-House#Euro-Techno#" +
                "Film Musik#Folk#Folklore#Folk-Rock#Freestyle#Funk#Fussball#Gangsta#Gospel#Gothic#" +
                "Gothic Rock#Grunge#Hard Rock#Hardcore#Heavy Metal#Hip-Hop#Hits#House#Humour#Indie#" +
                "Indie Rock#Industrial#Info#Instrumental#Instrumental Pop#Instrumental Rock#Jazz#Jazz/Funk#" +
                "Jungle#Klassik#Latin#Lounge#Love Songs#Meditative#Merengue#Metal#Misc#Musical#New Age#" +
                "New Wave#News#Oldies#Opera#Other#Party Music#Polka#Pop#Power Ballad#Progressive Rock#" +
                "Psychadelic#Psychedelic Rock#Punk#Punk Rock#Rap#Rave#Reggae#Retro#Revival#" +
                "Rhythmic Soul#RnB#Rock#Rock and Roll#Salsa#Samba#Satire#Schlager#Service#Slow Jam#" +
                "Slow Rock#Soft Rock#Soul#Sound Clip#Soundtrack#Southern Rock#Sport#Student#Swing#" +
                "Symphonic Rock#Symphony#Synthpop#Tango#Techno#Techno-Industrial#Thrash Metal#Top 100#" +
                "Top 40#Trailer#Trance#Various#Vocal#Volksmusik#";
    }

    public String getStrLaender(){
        // Country entries are three-letter uppercase codes, 41 in all, in the same '#'-terminated
        // format.
        return "AUS#AUT#BEL#BIH#BLR#BRA#BUL#CAN#CRO#CZE#DEN#EST#ESP#FIN#" +
                "FRA#GBR#GER#GRE#HUN#IRL#ISL#ITA#LAT#LTU#LUX#MKD#NED#NOR#" +
                "NZL#POL#POR#ROU#RUS#SLO#SRB#SUI#SVK#SWE#TUR#UKR#USA#";
    }

    public String getStrSprachen(){
        // Language entries are three-letter lowercase codes, 33 in all, so splitting on '#' gives
        // one array element per code.
        return "bih#blr#bul#cze#dan#dut#eng#est#fin#fre#ger#gle#grc#hun#" +
                "ice#ita#lav#lit#mac#ned#nor#pol#por#rum#rus#scc#scr#slv#" +
                "slo#spa#swe#tur#ukr#";
    }
}
