/*
 * Loads the game's bundled resources into shared static tables. Sprite frames come from binary
 * data files, level, tower, creep and text settings from tagged text configs, map layers from
 * per-level binary files, and language, URL and demo settings from lang.txt. Text becomes int
 * arrays of glyph codes through charCode and encodeText, and applyFontKerning packs each glyph's
 * pixel width into bits 16..23; concatText joins such arrays and recomputes the widths. The text
 * config parsers share one scheme: find a bracketed tag, take the line after it, and cut that line
 * one character before its newline. Call order matters: levels build each list of unlocked towers
 * and zones on the previous level's list, and loadTextTables reads the language list from
 * loadLanguages and the flag that loadDemoInfo sets.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;


//------------------------------------------------------------------------------

public final class GameDataLoader {

//------------------------------------------------------------------------------

public static Barraki midlet;

// keeps all strings, ids of frames and text blocks

//------------------------------------------------------------------------------

// used files

//------------------------------------------------------------------------------

public static byte STD_RES_INDEX      = 0;
/**
 * Each index constant selects both a file name in fileNames and a frame id list in frameGroups,
 * which is how loadSprites pairs a file with the slots its frames fill; the indexes run from 0 to
 * 13 with no gaps.
 */
public static byte INGAME_INDEX       = 1;
public static byte INGAME2_INDEX      = 2;
public static byte MENU_INDEX         = 3;
public static byte PARTICLES_INDEX    = 4;
public static byte BIONICLES_INDEX    = 5;
public static byte WHITE_INDEX        = 6;
public static byte BLACK_INDEX        = 7;
public static byte YELLOW_INDEX       = 8;
public static byte GREEN_INDEX        = 9;
public static byte BLUE_INDEX         = 10;
public static byte RED_INDEX          = 11;
public static byte MASK_INDEX         = 12;
public static byte INGAMEU_INDEX      = 13;

//------------------------------------------------------------------------------

// frame ids per group, -1 marks a frame that is not loaded

//------------------------------------------------------------------------------
public static byte GROUP_A_ZERO = 0;

/**
 * Each group value is the slot in frames that one stored frame of a sprite file goes to; the
 * static initializer overwrites some of them with -1, and loadSprites skips those entries.
 */
public static byte groupAValue1 = 1;
public static byte groupAValue2 = 2;
public static byte groupAValue3 = 3;
public static byte groupAValue4 = 4;

public static byte groupBValue0 = 0;
public static byte groupBValue1 = 1;
public static byte groupBValue2 = 2;
public static byte groupBValue3 = 3;
public static byte groupBValue4 = 4;
public static byte groupBValue5 = 5;
public static byte groupBValue6 = 6;
public static byte groupBValue7 = 7;
public static byte groupBValue8 = 8;
public static byte groupBValue9 = 9;
public static byte groupBValue10 = 10;

public static byte groupCValue0= 0;
public static byte groupCValue1 = 1;
public static byte groupCValue2 = 2;
public static byte groupCValue3 = 3;
public static byte groupCValue4 = 4;
public static byte groupCValue5 = 5;
public static byte groupCValue6 = 6;
public static byte groupCValue7 = 7;
public static byte groupCValue8 = 8;
public static byte groupCValue9 = 9;
public static byte groupCValue10 = 10;

public static byte groupDValue0 = 0;
public static byte groupDValue1 = 1;
public static byte groupDValue2 = 2;
public static byte groupDValue3 = 3;
public static byte groupDValue4 = 4;
public static byte groupDValue5 = 5;
public static byte groupDValue6 = 6;
public static byte groupDValue7 = 7;
public static byte groupDValue8 = 8;
public static byte groupDValue9 = 9;
public static byte groupDValue10 = 10;

public static byte groupEValue0= 0;
public static byte groupEValue1 = 1;
public static byte groupEValue2 = 2;
public static byte groupEValue3 = 3;

public static byte groupFValue0 = 0;
public static byte groupFValue1 = 1;
public static byte groupFValue2 = 2;
public static byte groupFValue3 = 3;
public static byte groupFValue4 = 4;
public static byte groupFValue5 = 5;
public static byte groupFValue6 = 6;
public static byte groupFValue7 = 7;
public static byte groupFValue8 = 8;
public static byte groupFValue9 = 9;
public static byte groupFValue10 = 10;
public static byte groupFValue11 = 11;

public static byte groupGValue0 = 0;

public static byte groupHValue0 = 0;

/**
 * Each frame group lists the target slot for each frame, in file order. initGroups builds them
 * from the byte values above, and a group's length is the number of entries loadSprites walks for
 * its file.
 */
public static int[] frameGroup0;
public static int[] frameGroup1;
public static int[] frameGroup2;
public static int[] frameGroup3;
public static int[] frameGroup4;
public static int[] frameGroup5;
public static int[] frameGroup6;
public static int[] frameGroup7;
public static int[] frameGroup8;
public static int[] frameGroup9;
public static int[] frameGroup10;
public static int[] frameGroup11;
public static int[] frameGroup12;
public static int[] frameGroup13;

//------------------------------------------------------------------------------

// all frame groups, indexed by file

//------------------------------------------------------------------------------

public static int[][] frameGroups;

//------------------------------------------------------------------------------

// array of loaded frames

//------------------------------------------------------------------------------

public static Sprite[] frames;

//------------------------------------------------------------------------------

// file names

//------------------------------------------------------------------------------

private static String[] fileNames;

//------------------------------------------------------------------------------

// glyph width offset for the large font

//------------------------------------------------------------------------------

public static int fontOffset = 1;

//------------------------------------------------------------------------------

// fetched text strings
public static int[][] textBlocks = new int[208][];

//------------------------------------------------------------------------------

// pairs of characters, the first is replaced by the second before encoding

//------------------------------------------------------------------------------

private static short[] charMap = { 'a', 'A', 'b', 'B', 'c', 'C', 'd', 'D', 'e', 'E', 'f', 'F', 'g', 'G', 'h', 'H', 'i', 'I', 'j', 'J', 'k', 'K', 'l', 'L', 'm', 'M', 'n', 'N', 'o', 'O', 'p', 'P', 'q', 'Q', 'r', 'R', 's', 'S', 't', 'T', 'u', 'U', 'v', 'V', 'w', 'W', 'x', 'X', 'y', 'Y', 'z', 'Z', '0', '0', '1', '1', '2', '2', '3', '3', '4', '4', '5', '5', '6', '6', '7', '7', '8', '8', '9', '9', ',', ',', '.', '.', ':', ':', '\"', '\"', '/', '/', '?', '?', '!', '!', '\'', '\'', '(', '(', ')', ')', 161, 161, 191, 191, 'à', 'À', 'á', 'Á', 'å', 'Å', 'ã', 'Ã', 'ä', 'Ä', 'â', 'Â', 'æ', 'Æ', 'ç', 'Ç', 'è', 'È', 'é', 'É', 'ê', 'Ê', 'ë', 'Ë', 'ì', 'Ì', 'í', 'Í', 'î', 'Î', 'ï', 'Ï', 'ß', 'ß', 'ñ', 'Ñ', 'ò', 'Ò', 'ó', 'Ó', 'ô', 'Ô', 'õ', 'Õ', 'ö', 'Ö', '*', '*', 248, 'Ø', 249, 'Ù', 250, 'Ú', 251, 'Û', 252, 'Ü', 253, 'Ý', 254, 'Þ', 'ß', 'ß', '$', '$', '#', '#', '-', '-', '+', '+', '%', '%', '*', '*', 169, 169, '@', '@', '&', '&', 339, 338, 0x0430, 0x0410, 0x0431, 0x0411, 0x0432, 0x0412, 0x0433, 0x0413, 0x0434, 0x0414, 0x0435, 0x0415, 1105, 1025, 0x0436, 0x0416, 0x0437, 0x0417, 0x0438, 0x0418, 0x0439, 0x0419, 0x043A, 0x041A, 0x043B, 0x041B, 0x043C, 0x041C, 0x043D, 0x041D, 0x043E, 0x041E, 0x043F, 0x041F, 0x0440, 0x0420, 0x0441, 0x0421, 0x0442, 0x0422, 0x0443, 0x0423, 0x0444, 0x0424, 0x0445, 0x0425, 0x0446, 0x0426, 0x0447, 0x0427, 0x0448, 0x0428, 0x0449, 0x0429, 0x044A, 0x042A, 0x044B, 0x042B, 0x044C, 0x042C, 0x044D, 0x042D, 0x044E, 0x042E, 0x044F, 0x042F, 269, 268, 271, 270, 283, 282, 328, 327, 345, 344, 353, 352, 357, 356, 367, 366, 382, 381, 261, 260, 263, 262, 281, 280, 322, 321, 324, 323, 347, 346, 378, 377, 380, 379};

//------------------------------------------------------------------------------

static {
// There are fourteen names, one for each index constant from 0 to 13.
fileNames = new String[14];

// frames not loaded
groupAValue1 = -1;
groupCValue5 = -1;
groupCValue6 = -1;
groupCValue7 = -1;
groupCValue8 = -1;
groupCValue9 = -1;
groupDValue6 = -1;
groupDValue7 = -1;
groupEValue1 = -1;
groupEValue2 = -1;

// initGroups copies the current byte values into new int arrays, so it has to run after the -1
// writes above; a later change to a group value only takes effect if initGroups is called again.
initGroups();

// The names are resolved under /res/ by openResource, and loadSprites reads the .dat and .s2 files
// the same way, one FrameReader per frame.
fileNames[STD_RES_INDEX] = "std_res.dat";
fileNames[INGAME_INDEX] = "ingame.dat";
fileNames[INGAME2_INDEX] = "ingame2.dat";
fileNames[MENU_INDEX] = "menu.dat";
fileNames[PARTICLES_INDEX] = "particles.dat";
fileNames[BIONICLES_INDEX] = "bionicles.dat";
fileNames[WHITE_INDEX] = "01_white.s2";
fileNames[BLACK_INDEX] = "02_black.s2";
fileNames[YELLOW_INDEX] = "03_yellow.s2";
fileNames[GREEN_INDEX] = "04_green.s2";
fileNames[BLUE_INDEX] = "05_blue.s2";
fileNames[RED_INDEX] = "06_red.s2";
fileNames[MASK_INDEX] = "07_mask.s2";
fileNames[INGAMEU_INDEX] = "ingameU.dat";
}

//------------------------------------------------------------------------------

//------------------------------------------------------------------------------

public static final void initGroups() {

// groupAValue1 was set to -1 before this runs, so frameGroup0 holds {0, -1, 2, 3, 4}.
frameGroup0 = new int[] { GROUP_A_ZERO, groupAValue1, groupAValue2, groupAValue3, groupAValue4 };

frameGroup1 = new int[] { groupBValue0, groupBValue1, groupBValue2, groupBValue3, groupBValue4, groupBValue5, groupBValue6, groupBValue7, groupBValue8, groupBValue9, groupBValue10 };

frameGroup2 = new int[] { groupCValue0, groupCValue1, groupCValue2, groupCValue3, groupCValue4, groupCValue5, groupCValue6, groupCValue7, groupCValue8, groupCValue9, groupCValue10 };

frameGroup3 = new int[] { groupDValue0, groupDValue1, groupDValue2, groupDValue3, groupDValue4, groupDValue5, groupDValue6, groupDValue7, groupDValue8, groupDValue9, groupDValue10 };

frameGroup4 = new int[] { groupEValue0, groupEValue1, groupEValue2, groupEValue3 };

frameGroup5 = new int[] { groupFValue0, groupFValue1, groupFValue2, groupFValue3, groupFValue4, groupFValue5, groupFValue6, groupFValue7, groupFValue8, groupFValue9, groupFValue10, groupFValue11 };

frameGroup6 = new int[] { groupGValue0 };

frameGroup7 = new int[] { groupHValue0 };
frameGroup8 = new int[] { groupHValue0 };
frameGroup9 = new int[] { groupHValue0 };
frameGroup10 = new int[] { groupHValue0 };
frameGroup11 = new int[] { groupHValue0 };
frameGroup12 = new int[] { groupHValue0 };
frameGroup13 = new int[] { groupHValue0 };

// A position in this array is a file index, not a group number: index 3 (menu.dat) gets
// frameGroup4, indexes 4 to 12 get frameGroup5 to frameGroup13, and index 13 (ingameU.dat) gets
// frameGroup3.
frameGroups = new int[][] {frameGroup0, frameGroup1, frameGroup2, frameGroup4, frameGroup5 , frameGroup6, frameGroup7, frameGroup8, frameGroup9, frameGroup10, frameGroup11, frameGroup12, frameGroup13, frameGroup3};

}

//------------------------------------------------------------------------------

// frame accessor, -1 gives no frame

//------------------------------------------------------------------------------

public static final Sprite getFrame(int frameID) {

// -1 is the marker the frame groups use for a skipped frame, so it returns null instead of
// indexing. Any other id has to fit the frames array of the file loaded last, because loadSprites
// replaces frames on each call.
if (frameID == -1) {
return null;
}

return frames[frameID];
}

//------------------------------------------------------------------------------

// load sprites from FILE

//------------------------------------------------------------------------------

public static final void loadSprites(int file) {

// frames is replaced on every call, so getFrame only reaches the sprites of the file loaded most
// recently. Its length equals the group's length, and slots whose group entry is -1 stay null.
frames = new Sprite[ frameGroups[file].length ];
// The stream is read in sequence. A -1 entry reads nothing, so the next frame read takes the data
// that follows the previous frame read.
DataInputStream dis = GameDataLoader.openResource(fileNames[file]);
System.out.println("FILE: " + fileNames[file] + " - frames: " + frames.length);
int i;
for (i=0; i<frames.length; i++) {
if (frameGroups[file][i] != -1) {

try {
System.out.println("BLAH: " + frameGroups[file][i]);
// The group entry, not i, picks the slot. With frameGroup0 = {0, -1, 2, 3, 4}, the first frame
// read goes to slot 0, entry 1 is skipped, and the second frame read goes to slot 2.
frames[ frameGroups[file][i] ] = new Sprite(new FrameReader(dis, 0));

} catch (Exception e) {
// A failing frame only leaves its slot null. Loading goes on with the next entry, which reads from
// wherever the stream stopped.
System.out.println("ERROR during loading: " + e.getMessage());
}

logMemory("sprite loading " + i);
}

// The shared load progress counter goes up once per group entry, skipped ones included, and the
// canvas is rendered after each step.
Barraki.loadProgress++;
Barraki.canvas.render();
}
System.gc();
}

//------------------------------------------------------------------------------

// for memory debug

//------------------------------------------------------------------------------

public static final void logMemory(String strMsg) {
// Collecting first brings the used-memory figure (total heap minus free heap) closer to the live
// objects. It costs a full collection on every call, including once per loaded frame in
// loadSprites.
System.gc();
System.out.println("-----------------------------------> " + strMsg + " MEM: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
}

//------------------------------------------------------------------------------

// load level config: credits, colors, unlocked towers and zones, waves, zone resistances

//------------------------------------------------------------------------------

public static final void loadLevels() {
// Lines are split on '\n' only, and every value is cut one character before its newline, so a line
// holding 250 followed by a carriage return and a newline yields 250. The whole file has to fit
// the 10000-byte buffer of a single read; unused bytes stay zero and decode as NUL characters
// after the text.
String strNL = new String(new char[] { '\n' });
DataInputStream dis = openResource("level_cfg.txt");
byte[] byData = new byte[10000];
// Read errors are ignored, and parsing then works on whatever reached the buffer.
try {
dis.read(byData);
dis.close();
System.gc();
}
catch (Exception ex) {}

try {

// parse config-file
int nCur = 0;
// identify levels
int nIdentifier = 0;
int nEndIdentifier = 0;
// line indeces for reading unlocked towers and zones (UL = unlocked)
int nStartTowers = 0;
int nEndTowers = 0;
int nStartZones = 0;
int nEndZones = 0;
String strConfig = new String(byData, "UTF-8");
// If LEVELS is missing, nCur becomes -1. indexOf treats a negative start as 0 and every result is
// at least -1, so the level search then starts from the beginning of the file.
nCur = strConfig.indexOf("LEVELS", nCur);
// The loop ends when no further [levelnumber] tag follows nCur. A parse error anywhere jumps to
// the catch below and drops every remaining level; levels already parsed keep their values.
while ((nIdentifier = strConfig.indexOf("[levelnumber]", nCur)) >= nCur) {
// read level number
nIdentifier = strConfig.indexOf(strNL, nIdentifier) + 1;
// The value line starts just after the newline that ends the tag line and ends one character
// before the next newline, so "[levelnumber]", CR, LF, "3", CR, LF yields "3".
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
// internal number, offset is 1
int nCurLevel = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// The config counts levels from 1, so level 3 fills index 2 of each per-level table written below.
nCurLevel -= 1;
// read credits per Level
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[credits]", nEndIdentifier) + 1) + 1;
// Each later tag is searched from the end of the previous value. Within a level block the tags
// must therefore follow this order: credits, bgcolors, ULtowers, ULzones, waves, then the six zone
// tags; a tag placed earlier would be missed, and a later level's tag would be found instead.
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
GameState.creditsPerLevel[nCurLevel] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[bgcolors]", nEndIdentifier) + 1) + 1;
// The colour block ends one character before [/bgcolors], which drops the newline in front of the
// closing tag.
nEndIdentifier = strConfig.indexOf("[/bgcolors]", nIdentifier + 1) - 1;
// parse the four colors of the background
parseBackgroundColors(strConfig.substring(nIdentifier, nEndIdentifier), nCurLevel);
// read unlocked towers
nStartTowers = strConfig.indexOf(strNL, strConfig.indexOf("[ULtowers]", nEndIdentifier) + 1) + 1;
// parseUnlockedTowers and parseUnlockedZones build on the entry for the previous level, so levels
// have to appear in ascending order in the config.
nEndTowers = strConfig.indexOf(strNL, nStartTowers + 1) - 1;
parseUnlockedTowers(nCurLevel, strConfig.substring(nStartTowers, nEndTowers));
// read unlocked zones
nStartZones = strConfig.indexOf(strNL, strConfig.indexOf("[ULzones]", nEndTowers) + 1) + 1;
nEndZones = strConfig.indexOf(strNL, nStartZones + 1) - 1;
parseUnlockedZones(nCurLevel, strConfig.substring(nStartZones, nEndZones));
// The wave text starts on the line after [waves] and ends one character before [/waves].
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[waves]", nEndZones)) + 1;
nEndIdentifier = strConfig.indexOf("[/waves]", nIdentifier + 1) - 1;
// Newlines are added at both ends because parseWaves takes each line as the text between two
// newlines; without them the first and last wave lines would be missed.
parseWaves(nCurLevel, strNL + strConfig.substring(nIdentifier, nEndIdentifier) + strNL);
// read zone resistances
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[zAir]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
// The zone resistance columns are fixed by tag: zAir 3, zLightning 5, zIce 4, zArmour 2, zSlow 1,
// zDoor 6. Column 0 is never written by this method.
GameState.zoneResistances[nCurLevel][3] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[zLightning]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
GameState.zoneResistances[nCurLevel][5] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[zIce]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
GameState.zoneResistances[nCurLevel][4] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[zArmour]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
GameState.zoneResistances[nCurLevel][2] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[zSlow]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
GameState.zoneResistances[nCurLevel][1] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[zDoor]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
GameState.zoneResistances[nCurLevel][6] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// next level is searched behind this one
nCur = nEndIdentifier;
}
}
catch (Exception ex) {
ex.printStackTrace();
System.out.println("" + ex.getMessage());
}
}

//------------------------------------------------------------------------------

private static void parseUnlockedTowers(int nLevel, String strLine) {

// For a level above 0, both branches read the list of level nLevel - 1, which therefore has to be
// filled already.
if (strLine.startsWith("x")) {

// "x" keeps the towers of the previous level

if (nLevel == 0) {
// For the first level, "x" yields an empty list.
GameState.unlockedTowers[nLevel] = new int[0];
}
else {

// A new array is allocated and filled with System.arraycopy, so writing into one level's list
// leaves the other's untouched.
GameState.unlockedTowers[nLevel] = new int[ GameState.unlockedTowers[nLevel - 1].length ];
System.arraycopy(GameState.unlockedTowers[nLevel - 1], 0, GameState.unlockedTowers[nLevel], 0, GameState.unlockedTowers[nLevel - 1].length);
}
}
else {

// search for amount of towers
int nTowerCount = 1;
// The count is the number of commas plus one: "5, 7, 9" gives 3. An empty line still counts 1 and
// then fails in Byte.parseByte.
for (int i=0; i<strLine.length(); i++) {
if (strLine.charAt(i) == ',') {
nTowerCount++;
}
}

// alloc arrays, towers of the previous level are kept in front
if (nLevel == 0) {
GameState.unlockedTowers[0] = new int[nTowerCount];
}
else {
// The new list is the inherited towers followed by the new ones: a previous list {1, 2} and the
// line "3, 4" give {1, 2, 3, 4}.
GameState.unlockedTowers[nLevel] = new int[ GameState.unlockedTowers[nLevel - 1].length + nTowerCount];
System.arraycopy(GameState.unlockedTowers[nLevel - 1], 0, GameState.unlockedTowers[nLevel], 0, GameState.unlockedTowers[nLevel - 1].length);
}

int nStart = 0;
byte byValue;
for (int i=0; i<nTowerCount; i++) {

String strValue = null;
if (i < nTowerCount - 1) {
// Each value runs from nStart to the next comma and is trimmed. The last value has no comma after
// it, so it runs to the end of the line.
strValue = strLine.substring(nStart, strLine.indexOf(",", nStart)).trim();
}
else {
strValue = strLine.substring(nStart, strLine.length()).trim();
}

// Values have to fit a byte (-128..127). Anything else throws NumberFormatException, which ends
// loadLevels for all remaining levels.
byValue = Byte.parseByte(strValue);
// towerIndices keeps only the towers listed on this line, {3, 4} in the example above, not the
// inherited ones. Its row is not allocated here, so it has to be large enough beforehand.
GameState.towerIndices[nLevel][i] = byValue;
if (nLevel == 0) {
GameState.unlockedTowers[nLevel][i] = byValue;
}
else {
GameState.unlockedTowers[nLevel][i + GameState.unlockedTowers[nLevel - 1].length] = byValue;
}

// This moves past the comma just used. After the last value indexOf gives -1 and nStart becomes 0,
// but the loop has ended by then.
nStart = strLine.indexOf(",", nStart) + 1;
}
}
}

//------------------------------------------------------------------------------

private static void parseUnlockedZones(int nLevel, String strLine) {

// Zones follow the same scheme as parseUnlockedTowers, applied to unlockedZones and zoneIndices:
// "x" copies the previous level's list, otherwise the comma-separated zones are appended after the
// inherited ones.
if (strLine.startsWith("x")) {

// "x" keeps the zones of the previous level

if (nLevel == 0) {
GameState.unlockedZones[nLevel] = new int[0];
}
else {

GameState.unlockedZones[nLevel] = new int[ GameState.unlockedZones[nLevel - 1].length ];
System.arraycopy(GameState.unlockedZones[nLevel - 1], 0, GameState.unlockedZones[nLevel], 0, GameState.unlockedZones[nLevel - 1].length);

}
}
else {

// search for amount of zones
int nZoneCount = 1;
// The zone count is the number of commas plus one, so "2, 4" gives 2.
for (int i=0; i<strLine.length(); i++) {
if (strLine.charAt(i) == ',') {
nZoneCount++;
}
}

// alloc arrays, zones of the previous level are kept in front
if (nLevel == 0) {
GameState.unlockedZones[0] = new int[nZoneCount];
}
else {
// A previous list {0} and the line "2, 4" give {0, 2, 4}, while zoneIndices for this level
// receives only {2, 4}.
GameState.unlockedZones[nLevel] = new int[ GameState.unlockedZones[nLevel - 1].length + nZoneCount];
System.arraycopy(GameState.unlockedZones[nLevel - 1], 0, GameState.unlockedZones[nLevel], 0, GameState.unlockedZones[nLevel - 1].length);
}

int nStart = 0;
byte byValue;
for (int i=0; i<nZoneCount; i++) {

String strValue = null;
if (i < nZoneCount - 1) {
strValue = strLine.substring(nStart, strLine.indexOf(",", nStart)).trim();
}
else {
strValue = strLine.substring(nStart, strLine.length()).trim();
}

byValue = Byte.parseByte(strValue);
// Out-of-range or non-numeric values throw here and end loadLevels for all remaining levels.
GameState.zoneIndices[nLevel][i] = byValue;
if (nLevel == 0) {
GameState.unlockedZones[nLevel][i] = byValue;
}
else {
GameState.unlockedZones[nLevel][i + GameState.unlockedZones[nLevel - 1].length] = byValue;
}

nStart = strLine.indexOf(",", nStart) + 1;
}
}
}

//------------------------------------------------------------------------------

private static void parseBackgroundColors(String str, int nLevelIndex) {
// Four lines are expected, each a hex colour parsed with radix 16: FF8800 gives 16746496.
String strNL = new String(new char[] { '\n' });
// string containing the four hex color values, one per line
int nStart = 0;
for (int i=0; i<4; i++) {
int nLineStart = nStart;
// nEnd sits one before the newline, which drops the character in front of it. The last line has no
// newline left, because loadLevels cut it off, so length - 1 drops that line's final character
// instead.
int nEnd = str.indexOf(strNL, nLineStart) - 1;
if(nEnd < 0) {
nEnd = str.length() - 1;
}
// This skips the dropped character and the newline to reach the start of the next line.
nStart = nEnd + 2;
switch(i) {
case 0:
GameState.bgColorA[nLevelIndex] = Integer.parseInt(str.substring(nLineStart, nEnd), 16);
break;
case 1:
GameState.bgColorB[nLevelIndex] = Integer.parseInt(str.substring(nLineStart, nEnd), 16);
break;
case 2:
GameState.bgColorC[nLevelIndex] = Integer.parseInt(str.substring(nLineStart, nEnd), 16);
break;
case 3:
GameState.bgColorD[nLevelIndex] = Integer.parseInt(str.substring(nLineStart, nEnd), 16);
break;
}

}
}

/**
 * One trimmed string is collected per line of strWaves, and then each string is handed to
 * parseWave as wave i of the level.
 */
private static void parseWaves(int nLevelIndex, String strWaves){
Vector vWaves = new Vector();
String strNL = new String(new char[] { '\n' });
int nStart = 0;
try
{
int nLine;
// Each pass takes the text between two consecutive newlines, less the character before the second
// one. After the last line, the search past the final newline gives -1, nStart becomes -2 and
// substring throws; the empty catch below ends the loop that way.
while ((nLine = strWaves.indexOf(strNL, nStart)) >= nStart)
{
int lineStart = strWaves.indexOf(strNL, nLine) + 1;
nStart = strWaves.indexOf(strNL, lineStart + 1) - 1;
vWaves.addElement(strWaves.substring(lineStart, nStart).trim());
}
} catch(Exception exception) { }
// The number of waves equals the number of lines collected, and parseWave allocates the rows of
// each wave.
GameState.creepWaves[nLevelIndex] = new byte[vWaves.size()][][];
for(int i = 0; i < vWaves.size(); i++)
{
String strWave = (String)vWaves.elementAt(i);
parseWave(strWave, nLevelIndex, i);
}

}

/**
 * The line format is cooldown|amount,type|amount,type and so on, giving one row {amount, type,
 * cooldown} per set. For example, "5|3,1|2,4" holds two '|' characters, so it gives two sets: {3,
 * 1, 5} and {2, 4, 5}.
 */
private static void parseWave(String str, int nLevelIndex, int nWave) {
str.trim();

int nAmountOfCreepSets = 1;

for (int i=0; i < str.length(); i++) {
if (str.charAt(i) == '|') {
nAmountOfCreepSets++;
}
}
// Counting starts at 1 and is then lowered by one, so the number of sets equals the number of '|'
// characters. A line with no '|' gives 0 sets and then throws at the cooldown substring, and that
// exception ends loadLevels.
nAmountOfCreepSets--;

GameState.creepWaves[nLevelIndex][nWave] = new byte[nAmountOfCreepSets][3];

byte byAmount = 0;
byte byType = 0;
byte byStartCooldown = 0;
String subStr;
// first value, in front of the first "|", applies to all sets
byStartCooldown = Byte.parseByte((str.substring(0, str.indexOf("|"))).trim());
// The cooldown in front of the first '|' is stored in column 2 of every set of this wave.
int nStart = str.indexOf("|", 0) + 1;

for (int i = 0; i < nAmountOfCreepSets; i++) {
subStr = str.substring(nStart, str.indexOf(",", nStart));
subStr = subStr.trim();
byAmount = Byte.parseByte(subStr);
// Every set except the last ends its type at the next '|'; the last set's type runs to the end of
// the line.
if(i < nAmountOfCreepSets -1){
subStr = str.substring(str.indexOf(",", nStart) + 1, str.indexOf("|", nStart)).trim();
byType = Byte.parseByte(subStr);
} else {
subStr = str.substring(str.indexOf(",", nStart) + 1, str.length()).trim();
byType = Byte.parseByte(subStr);
}
nStart = str.indexOf("|", nStart) + 1;
GameState.creepWaves[nLevelIndex][nWave][i][0] = byAmount;
GameState.creepWaves[nLevelIndex][nWave][i][1] = byType;
GameState.creepWaves[nLevelIndex][nWave][i][2] = byStartCooldown;
}
}

//------------------------------------------------------------------------------

// load tower, creep and general config

//------------------------------------------------------------------------------

public static final void loadTowers() {
// tower_cfg.txt is read into a 5000-byte buffer with one read. Three parts are parsed in turn:
// [type] blocks for towers, [creepType] blocks after CREEPS, and the values after GENERAL. A parse
// error skips everything after it.
String strNL = new String(new char[] { '\n' });
DataInputStream dis = openResource("tower_cfg.txt");
byte[] byData = new byte[5000];
try {
dis.read(byData);
}
catch (Exception ex) {}
try {
// parse config-file
int nCur = 0;
// identify towers
int nIdentifier = 0;
int nEndIdentifier = 0;
int nCurTower = 0;
String strConfig = new String(byData, "UTF-8");
// The tower loop ends when no further [type] tag follows nCur. Within each block, range, latency,
// damage and cost have to follow in that order, because each is searched from the end of the one
// before.
while ((nIdentifier = strConfig.indexOf("[type]", nCur)) >= nCur) {
nIdentifier = strConfig.indexOf(strNL, nIdentifier) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
nCurTower = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// Tower types are numbered from 101 in the config, so type 103 fills row 2 of Level.unitStats.
nCurTower -= 101;
// read max range
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[range]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
Level.unitStats[nCurTower][Level.statRadius] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read latency
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[latency]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
Level.unitStats[nCurTower][Level.statLatency] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read damage
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[damage]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
Level.unitStats[nCurTower][Level.statPower] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read cost
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[cost]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
Level.unitStats[nCurTower][Level.statCost] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// The next [type] is searched after the cost value just read.
nCur = nEndIdentifier;
}

// The creep search starts at the CREEPS tag after the last tower. If that tag is missing, this is
// -1 and the search below starts from the beginning of the file.
int nStartCreeps = strConfig.indexOf("CREEPS", nCur);

int nCurCreep;
while ((nIdentifier = strConfig.indexOf("[creepType]", nStartCreeps)) >= nStartCreeps) {
nIdentifier = strConfig.indexOf(strNL, nIdentifier) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
// Creep types are used as row indexes as they stand, without the offset applied to towers.
nCurCreep = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read speed
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[speed]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statSpeed] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read hitpoints
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[hitpoints]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statHitpoints] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read value
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[value]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statValue] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read gDamage
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[gDamage]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statGDamage] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read aDamage
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[aDamage]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statADamage] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read iDamage
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[iDamage]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statIDamage] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
// read lDamage
nIdentifier = strConfig.indexOf(strNL, strConfig.indexOf("[lDamage]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.stats[nCurCreep][CreepStats.statLDamage] = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));
nStartCreeps = nEndIdentifier;
}

// GENERAL is searched from the start of the file, not from the end of the creep blocks.
int nStartGeneral = strConfig.indexOf("GENERAL");

// read start level, hitpoint increase and value increase
while( (nIdentifier = strConfig.indexOf("[startlevel]", nStartGeneral)) >= nStartGeneral){
// If several [startlevel] blocks follow GENERAL, each pass overwrites the three values, so the
// last block wins.
nIdentifier = strConfig.indexOf(strNL, nIdentifier) + 1;
nEndIdentifier  = strConfig.indexOf(strNL, nIdentifier + 1) - 1;

// The start level is 1-based in the config and stored 0-based, so 1 becomes 0.
GameState.startLevel = (Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier)))-1;

nIdentifier =  strConfig.indexOf(strNL, strConfig.indexOf("[hpIncreaseNormal]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.hpIncreaseNormal = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));

nIdentifier =  strConfig.indexOf(strNL, strConfig.indexOf("[valueIncrease]", nEndIdentifier)) + 1;
nEndIdentifier = strConfig.indexOf(strNL, nIdentifier + 1) - 1;
CreepStats.valueIncrease = Integer.parseInt(strConfig.substring(nIdentifier, nEndIdentifier));

nStartGeneral = nEndIdentifier;

}

} catch(Exception ex)
{
ex.printStackTrace();
System.out.println("" + ex.getMessage());
}
}

//------------------------------------------------------------------------------

// parse text config

//------------------------------------------------------------------------------

public static final void loadTexts() {
String strNL = new String(new char[] { '\n' });
DataInputStream dis = openResource("text_cfg.txt");
byte[] byData = new byte[2000];
try {
dis.read(byData);
}
catch (Exception ex) {}
try {
String strConfig = new String(byData, "UTF-8");
int nIndex = 0;
nIndex = strConfig.indexOf("[texts]", nIndex);
int nEnd = strConfig.indexOf("[/texts]", 0);
int nBlock = 0;
int nComma = 0;
int nLine = 0;
int nStart = 0;
Vector vTable = new Vector();
// The loop runs while the end of the last parsed line is still before [/texts]. On the first pass
// nComma is 0, so the first test holds whenever [texts] was found; if it was not found, nIndex is
// -1, the loop is skipped and the table ends up empty.
while (nIndex >= nComma && nIndex + 1 < nEnd) {
nLine = strConfig.indexOf(strNL, nIndex) + 1;
nComma = strConfig.indexOf(",", nLine + 1);
String strBlockId = strConfig.substring(nLine, nComma).trim();
nBlock = Integer.parseInt(strBlockId);
// config counts blocks from one
nBlock -= 1;
nStart = nComma + 1;
int nOffset = strConfig.indexOf(",", nStart);
String strOffset = strConfig.substring(nStart, nOffset).trim();
int nTableOffset = Integer.parseInt(strOffset);
nStart = nOffset + 1;
// The count runs up to the newline itself, unlike the tag parsers, and trim removes any carriage
// return.
nLine = strConfig.indexOf(strNL, nStart);
String strTextCount = strConfig.substring(nStart, nLine).trim();
int nTextCount = Integer.parseInt(strTextCount);
nIndex = nLine;
int[] nTable = new int[3];
nTable[0] = nBlock;
nTable[1] = nTableOffset;
nTable[2] = nTextCount;
vTable.addElement(nTable);
}

// The entries are copied into a fresh array with exactly one row per line. Errors are swallowed
// without a message, so if parsing fails before this point, textTable keeps whatever it held
// before.
GameState.textTable = new int[vTable.size()][3];
for (int i=0; i<GameState.textTable.length; i++) {
int[] nCurTable = (int[])vTable.elementAt(i);
GameState.textTable[i][0] = nCurTable[0];
GameState.textTable[i][1] = nCurTable[1];
GameState.textTable[i][2] = nCurTable[2];
}
}
catch(Exception ex)
{
}
}

//------------------------------------------------------------------------------

// load prepared dataset for current level

//------------------------------------------------------------------------------

public static final void loadLevelExp(int nLevel) {
// Level files are 1-based, so level index 0 opens l1.exp.
DataInputStream dis = openResource("l" + (nLevel + 1) + ".exp");
loadMapLayers(dis);
}

//------------------------------------------------------------------------------

// load the map layers of a level file

//------------------------------------------------------------------------------

public static final void loadMapLayers(DataInputStream dis) {

// readHeader sizes and resets the map cells as well, so it has to run before any layer is read
// from the same stream.
int layerCount = readHeader(dis);
int layerOffset = 0;
// Layers are read in file order. A three-layer file supplies layers 1, 2 and 3, while any other
// count starts at 0, so a four-layer file supplies layers 0 to 3.
if (layerCount == 3) {

// files with three layers have no layer 0
layerOffset = 1;
}

for (int i=0; i < layerCount; i++) {
loadMapLayer(i + layerOffset, dis);
}
}

//------------------------------------------------------------------------------

// read header of map file, returns layer count

//------------------------------------------------------------------------------

private static int readHeader(DataInputStream dis) {

// skip two header values
readShortOrNeg(dis);
// Two header values are skipped; then come tile width, tile height and map width and height, all
// as signed shorts.
readShortOrNeg(dis);
short tileWidth = readShortOrNeg(dis);
short tileHeight = readShortOrNeg(dis);
short layerWidth = readShortOrNeg(dis);
short layerHeight = readShortOrNeg(dis);

GameState.tileWidth = tileWidth;
GameState.tileHeight = tileHeight;

GameState.mapWidth = layerWidth;
GameState.mapHeight = layerHeight;
GameState.mapCells = new int[GameState.mapHeight * GameState.mapWidth];

// initial value of every cell
for(int i=0; i < GameState.mapCells.length; i++)
{
// Every cell starts at -1 - 0xFF00 = -65281, and the cells that layers 1 and 2 set overwrite this
// value.
GameState.mapCells[i] = -1;
GameState.mapCells[i] -= 0xFF00;
}

// The layer count follows the six header values. A failed read gives -1, so no layers are loaded.
short layerCount = readShortOrNeg(dis);

return layerCount;
} // readHeader

//------------------------------------------------------------------------------

// load layer identified by INDEX

//------------------------------------------------------------------------------

public static final void loadMapLayer(int layer, DataInputStream dis) {

// read layer header, flag 1 means positions are given in tiles
boolean scaleByTile = (readShortOrNeg(dis) == 0x01);

// For layers 1 and 2 this is a cell count that the run lengths add up to; for layers 0 and 3 it is
// a record count.
short frameCount = readShortOrNeg(dis);

// layer type is decided by index
if (layer == 1) {

// run length encoded cells
short runLength;
// Each run is a short length followed by a byte value. The loop index advances by each run, so i
// is the linear index of the run's first cell, and a value of -1 leaves the whole run at its
// initial value.
for (int i=0; i < frameCount; i += runLength) {
runLength = readShortOrNeg(dis);
byte frameIndex = readByteOrNeg(dis);

// field is filled from left to right inside rows (width first...)
if (frameIndex != -1) {

for (int m=0; m<runLength; m++) {

// convert position to row and column
int nRow = (i + m) / GameState.mapWidth;
// Cells are stored row by row: with mapWidth 10, linear index 23 is row 2, column 3, which is
// written back to cell 23.
int nCol = (i + m) % GameState.mapWidth;

GameState.mapCells[nRow * GameState.mapWidth + nCol] = frameIndex;

}
}
}
}
else if (layer == 2) {

short runLength;
for (int i=0; i < frameCount; i += runLength) {

runLength = readShortOrNeg(dis);
// This layer acts only on the byte values 'X' and 'Y'; any other value leaves its run unchanged.
byte frameIndex = readByteOrNeg(dis);

// field is filled from left to right inside rows (width first...)
if (frameIndex != -1) {

// 'X' cells are marked blocked
if (frameIndex == 'X') {

for (int m=0; m<runLength; m++) {

// convert position to row and column
int nRow = (i + m) / GameState.mapWidth;
int nCol = (i + m) % GameState.mapWidth;

GameState.markCell(nCol, nRow, 6, false);

}
}
// 'Y' cells get value 0x30
else if (frameIndex == 'Y') {

for (int m=0; m<runLength; m++) {

// convert position to row and column
int nRow = (i + m) / GameState.mapWidth;
int nCol = (i + m) % GameState.mapWidth;

// Because layer 2 is read after layer 1, this overwrites whatever layer 1 put in the cell.
GameState.mapCells[nRow * GameState.mapWidth + nCol] = 0x30;

}
}
}
}
}
else if(layer == 0){

// Each record is three shorts stored flat, so record i occupies entries 3i, 3i+1 and 3i+2.
GameState.fieldPairs = new int[frameCount * 3];
for(int i=0; i<frameCount; i++){
short first = readShortOrNeg(dis);
short second = readShortOrNeg(dis);
short third = readShortOrNeg(dis);
GameState.fieldPairs[i*3] = first;
GameState.fieldPairs[i*3+1] = second;
GameState.fieldPairs[i*3+2] = third;
}
}
else if(layer == 3){

// Both path vectors are sized to the total record count and filled by index rather than appended.
GameState.pathSegments[0].setSize(frameCount);
GameState.pathSegments[1].setSize(frameCount);

for(int i=0; i<frameCount; i++){

int bVal, cVal;
bVal = 0;
cVal = 0;
short segment = readShortOrNeg(dis);
short x = readShortOrNeg(dis);
short y = readShortOrNeg(dis);

boolean firstVal = false;

// -128 announces a second position
if(x == -128){
// -128 in the x slot announces a longer record: x takes the value just read as y, y is read next,
// and two more shorts give the second point. Otherwise the second point stays 0, 0.
firstVal = true;
}

if(firstVal){
x = y;
y = readShortOrNeg(dis);
}


if(firstVal){
bVal = readShortOrNeg(dis);
cVal = readShortOrNeg(dis);

// Only the second point is multiplied by the tile size; the first point is used as read.
if(scaleByTile){
bVal *= GameState.tileWidth;
cVal *= GameState.tileHeight;
}
}

// segments below 20 belong to the first path
if(segment < 20){
// The >>4 divides positions by 16, so 48 becomes 3. Segment s goes to indexes frameCount - (2s -
// 1) and frameCount - 2s: with frameCount 6, segment 1 fills 5 and 4 and segment 3 fills 1 and 0,
// so the vector runs from the highest segment down.
GameState.pathSegments[0].setElementAt(new int[]{x>>4, y>>4}, frameCount - (segment*2 -1));
GameState.pathSegments[0].setElementAt(new int[]{bVal>>4, cVal>>4}, frameCount - segment*2);
}
else {
// Segments from 20 up are renumbered from 0 for the second path, so segment 21 is placed where
// segment 1 would go.
GameState.pathSegments[1].setElementAt(new int[]{x>>4, y>>4}, frameCount - ((segment-20)*2-1));
GameState.pathSegments[1].setElementAt(new int[]{bVal>>4, cVal>>4}, frameCount - (segment-20)*2);
}
}
}

}

//------------------------------------------------------------------------------

// for file reading from stream

//------------------------------------------------------------------------------

private static short readShortOrNeg(DataInputStream dis) {
try {
// A failed or short read gives -1, which callers cannot tell apart from a stored -1.
return dis.readShort();
} catch (Exception ex) {
return -1;
}
}

//------------------------------------------------------------------------------

// for file reading from stream

//------------------------------------------------------------------------------

private static byte readByteOrNeg(DataInputStream dis) {
try {
// A failed read gives -1, the same value layers 1 and 2 use to skip a run.
return dis.readByte();
} catch (Exception ex) {
return -1;
}
}

//------------------------------------------------------------------------------

// opens resource from jar

//------------------------------------------------------------------------------

public static final DataInputStream openResource(String file) {

try {
// The leading slash makes the path absolute on the class path, so the class used for the lookup
// does not matter. A missing resource gives a null stream; the wrapper is still created, and the
// failure shows at the first read.
InputStream stream = new String().getClass().getResourceAsStream("/res/" + file);
DataInputStream dis = new DataInputStream(stream);
return dis;
} catch (Exception ex) {
return null;
}
}

//------------------------------------------------------------------------------

// make kerning

//------------------------------------------------------------------------------

public static final void applyFontKerning(int[] strText, int nType) {

// fontOffset is reset to 0 before it is read below, so the large-font branch adds an offset of 0.
fontOffset = 0;

// Widths come from the font sprites, so both fonts have to be loaded first; otherwise the array is
// left unchanged.
if( (GameState.fontSmall == null) || (GameState.fontLarge == null)){
System.out.println("ERROR: font not loaded yet.");
return;
}

int offset = 0;

Sprite current = GameState.fontSmall;
// Type 1 selects the large font; any other type selects the small one.
if(nType == 1){
offset = fontOffset;
current = GameState.fontLarge;
}

for (int i=0; i<strText.length; i++) {

int nChar = strText[i];

// width stored in bits 16..23 is removed first
int nOptions = (nChar & 0xFFFFFF) >> 16;

// Any width stored by an earlier call is removed first, so the method can run again on the same
// array, as concatText and loadTextTables do. For example, 1 + (6 << 16) = 393217 gives a width of
// 6 and a code of 1.
nChar -= nOptions << 16;
strText[i] = nChar;

// Negative entries get no width. A -1 marker masks to 0xFFFFFF, so 255 << 16 is subtracted and it
// becomes -16711681; that value masks to a width of 0 on later calls, so it stays unchanged from
// then on.
if (nChar >= 0) {

if (nChar == 254) {
// unmapped character gets a fixed width
strText[i] += 0x04 << 16;
}
else if (nChar < 251) {
// Addition binds tighter than the shift, so (offset + width) << 16 is added, where the width is
// entry 2 of the glyph metrics for code + 1. Codes 251 to 253 get no width.
strText[i] += offset + current.owner.glyphMetrics(nChar + 1)[2] << 16;
}

}
}
} // applyFontKerning

//------------------------------------------------------------------------------

// fill text table

//------------------------------------------------------------------------------

public static final void readTextBytes(DataInputStream dis, int[] target) {
try {

for (int i=0; i < target.length; i++) {
// Each byte becomes a code from 0 to 255, so -1 becomes 255. If the stream ends early, the
// remaining entries keep 0.
target[i] = GameDataLoader.unsignedByte( dis.readByte() );
}

} catch (Exception ex) {
System.out.println("Error during reading text");
}
}

//------------------------------------------------------------------------------

// loads text tables

//------------------------------------------------------------------------------

public static final void loadTextTables(String path) {

// The old blocks are dropped and collected before the new set is allocated, so their memory can be
// reclaimed first.
for(int i = 0; i < textBlocks.length; i++)
textBlocks[i] = null;

System.gc();

DataInputStream dis;

dis = GameDataLoader.openResource(path);

for (int i=0; i < textBlocks.length; i++) {

try {
// Each block is an int count followed by that many single-byte codes. A failure is logged and the
// loop moves on, reading the next count from wherever the stream stopped.
int nCount = dis.readInt();
textBlocks[i] = new int[nCount];
readTextBytes(dis, textBlocks[i]);
// Blocks 4 and 5 get extra text: "DEMO" and one space in front when the flag that loadDemoInfo
// sets for a [demo] section is on, then two line breaks and the MIDlet-Version application
// property at the end. The literal holds a backslash followed by n, which charCode turns into code
// 252.
if(i == 4 || i == 5){
if(Barraki.paused){
textBlocks[i] = GameDataLoader.concatText(GameDataLoader.encodeText("DEMO", true), textBlocks[i], 1, 0);
}
textBlocks[i] = GameDataLoader.concatText(textBlocks[i], GameDataLoader.encodeText("\\n\\n" + midlet.getAppProperty("MIDlet-Version"), true), 0, 0);
}
applyFontKerning(textBlocks[i], 0);
} catch (Exception ex) {
ex.printStackTrace();
System.out.println("Error during reading " + path + " in line: " + i);
}
}

logMemory("before closed stream");

try{
dis.close();
System.gc();
}catch(Exception e){}

logMemory("after closed stream");

// Block 12 becomes blocks 12 to 17 and 20 joined without spaces, with block 19 between them only
// when more than one language is configured; block 18 is not added. Each join re-kerns the whole
// array, and a last pass uses the small font.
textBlocks[12] = concatText(textBlocks[12], textBlocks[13], 0, 0);
logMemory("text 1");
textBlocks[12] = concatText(textBlocks[12], textBlocks[14], 0, 0);
logMemory("text 2");
textBlocks[12] = concatText(textBlocks[12], textBlocks[15], 0, 0);
logMemory("text 3");
textBlocks[12] = concatText(textBlocks[12], textBlocks[16], 0, 0);
logMemory("text 4");
textBlocks[12] = concatText(textBlocks[12], textBlocks[17], 0, 0);
logMemory("text 5");
logMemory("text 6");
// This reads the language list filled by loadLanguages, so that method has to run first.
if(GameEngine.langCodes.length > 1){
textBlocks[12] = concatText(textBlocks[12], textBlocks[19], 0, 0);
}
logMemory("text 7");
textBlocks[12] = concatText(textBlocks[12], textBlocks[20], 0, 0);
logMemory("text 8");
applyFontKerning(textBlocks[12], 0);
logMemory("text 9");
}



public static final int[] encodeText(String s, boolean bKerning){
// There is one entry per input character. A backslash followed by n becomes 252 plus a -1
// placeholder, so the chars A, backslash, n, B give {0, 252, -1, 1} before widths are added.
int[] array = new int[s.length()];
for(int i=0; i<array.length; i++){
array[i] = charCode(s, i);
// "\n" takes two chars, the second one is marked empty
if(array[i] == 252){
i++;
array[i] = -1;
}
}
// bKerning true selects the small font and false the large one.
if(bKerning){
applyFontKerning(array, 0);
}
else{
applyFontKerning(array, 1);
}
return array;
}

//array2 is appended to array1
//removePixel spaces are put between them
public static final int[] concatText(int[] array1, int[] array2, int removePixel, int nType){

// array2 starts removePixel entries after array1. For example, {a, b} and {c} with removePixel 1
// give {a, b, space, c}, where the space is code 254 with the fixed width 4.
int[] array3 = new int[array1.length + array2.length + removePixel];

System.arraycopy(array1, 0, array3, 0, array1.length);

System.arraycopy(array2, 0, array3, array1.length + removePixel, array2.length);

for(int i=0; i<removePixel; i++){
array3[array1.length+i] = encodeText(" ", true)[0];
}

// The widths in both inputs are removed and computed again for font type nType.
applyFontKerning(array3, nType);

return array3;
}

public static final int unsignedByte(byte value) {
// Values from -128 to -1 map to 128..255, so -1 gives 255; non-negative values pass through
// unchanged.
if (value < 0)
return 256 + value;
return value;
}


public static final int charCode(String s, int nIndex){
char cOriginal = s.charAt(nIndex);
// The character is upper-cased first. Then every charMap pair whose first entry equals the current
// character replaces it with the second entry, in table order, and codes are assigned by range
// below.
char c = Character.toUpperCase(cOriginal);

for (int i=0; i < charMap.length; i = i + 2)
if (c == (char)charMap[i])
c = (char)charMap[i + 1];

// code for characters not in the font
int nRet = 254;

// A..Z
if (c >= 'A' && c <= 'Z') {
// The code is the letter's position in the alphabet, so 'B' gives 1 and 'Z' gives 25.
nRet = c - 'A'; // fonts start at 'A'
}


// Cyrillic capitals, code 96 is kept free for Ё
else if (c > 1039 && c<= 1071) {
// Capitals from 1040 start at code 90, and codes from 96 on move up by one so that 96 stays free
// for 1025. For example, 1040 gives 90, 1045 gives 95, 1046 gives 97 and 1071 gives 122.
nRet = c - 1039 + 90 - 1;
if (nRet >= 96) {
nRet++;
}
}

else if (c == 1025){
nRet = 96;
}


// Cyrillic small letters
else if (c > 1071 && c <= 1103) {
nRet = c - 1071 + 90 - 1;
if (nRet >= 96) {
nRet++;
}
}



else if (c >= 'a' && c <= 'z') {
nRet = c - 'a';
}

// 0..9
else if (c >= '0' && c <= '9' ) {

// Digits follow the letters, so '0' gives 26 and '7' gives 33.
nRet = 26 + (c - '0');
}

// ,
else if (c == ',') {
nRet = 36;
}

// linebreak
else if(c=='\\'){
// linebreak if \n or \N
if(s.charAt(nIndex + 1) == 'n' || s.charAt(nIndex + 1) == 'N'){
// 0xFC is 252, the code encodeText looks for when it blanks the next entry. A backslash followed
// by any other character keeps 254, and a backslash at the end of s makes charAt throw.
nRet = 0xFC;
}
}

// .
else if (c == '.') {
nRet = 37;
}

// Czech
else if(c == 268){
nRet = 123;
}
else if(c == 270){
nRet = 124;
}
else if(c == 282){
nRet = 125;
}
else if(c == 327){
nRet = 126;
}
else if(c == 344){
nRet = 127;
}
else if(c == 352){
nRet = 128;
}
else if(c == 356){
nRet = 129;
}
else if(c == 366){
nRet = 130;
}
else if(c == 381){
nRet = 131;
}

else if(c == 223){//German ß
nRet = 64;
}

else if(c == 260){//Polish Ą
nRet = 132;
}
else if(c == 262){//Polish Ć
nRet = 133;
}
else if(c == 280){//Polish Ę
nRet = 134;
}
else if(c == 321){//Polish Ł
nRet = 135;
}
else if(c == 323){//Polish Ń
nRet = 136;
}
else if(c == 346){//Polish Ś
nRet = 137;
}
else if(c == 377){//Polish Ź
nRet = 138;
}
else if(c == 379){//Polish Ż
nRet = 139;
}




else if (c== ':') {
nRet = 38;
}

// \"
else if (c == '\"') {
nRet = 39;
}

// /
else if (c == '/') {
nRet = 40;
}

// ?
else if (c == '?') {
nRet = 41;
}

// !
else if (c == '!') {
nRet = 42;
}

// '
else if (c == '\'' || c == '´' || c == '`') {
nRet = 43;
}

// (
else if (c == '(') {
nRet = 44;
}

// )
else if (c == ')') {
nRet = 45;
}



// ¡
else if (c == '¡') {
nRet = 46;
}

// ¿ and accented capitals
else if (c >= 191 && c < 223) {
// 191 gives 47, 192 gives 48 and 222 gives 78.
nRet = 47 + c - 191;
}

// $
else if (c == '$') {
nRet = 80;
}


//break line
else if(c == '\n'){
// A real newline character gets 253, which is distinct from the 252 given to a backslash followed
// by n.
nRet = 0xFD;
}

else if(c == '~'){
// 0xFB is 251, the lowest of the codes that applyFontKerning gives no width.
nRet = 0xFB;
}
// #
else if (c == '#') {
nRet = 81;
}

// -
else if (c == '-') {
nRet = 82;
}

// +
else if (c == '+') {
nRet = 83;
}

// %
else if (c == '%') {
nRet = 84;
}

// *
else if (c == '*') {
nRet = 85;
}

// ©
else if (c == '©') {
nRet = 86;
}

// @
else if (c == '@') {
nRet = 87;
}

// &
else if (c == '&') {
nRet = 88;
}

else if (c == '\u009c') {
nRet = 89;
}

// Anything unmatched, including a space, returns 254, which applyFontKerning then gives a width of
// 4.
return nRet;
}

public static final String decodeUtf8(byte[] data) {
// The decoded text is never longer than the input, so data.length chars are enough, and nCur
// counts how many are used.
char[] text = new char[data.length];
// indexing of chars in string
int nCur = 0;
// indexing in byte-array
int nStartUTF8 = 0;
for (int i=0; i<data.length; i++) {
// combine up to three bytes to one unicode char
int nF = 0;

// only one byte used
nStartUTF8 = i;
int b = 0xFF & data[nStartUTF8];
if (b < 0x80) {
nF = b;
}
// check if first byte of 2- or 3-byte
else if (b < 0xE0) {
// In the two-byte form, C3 A9 gives (3 << 6) | 41 = 233.
nF = ((b & 0x1F) << 6) | (0x3F & data[++i]);
}
else {
// In the three-byte form, E2 82 AC gives (2 << 12) | (2 << 6) | 44 = 8364.
nF = ((b & 0x0F) << 12) | ((0x3F & data[++i]) << 6) | (0x3F & data[++i]);
}

// skip byte order mark
if(nF == 65279) continue;

// Zero padding bytes at the end of the buffer decode to NUL characters and are kept.
text[nCur] = ((char)nF);
nCur++;
}
String strText = new String(text, 0, nCur);

return strText;
} // decodeUtf8

public static final void loadLanguages(String lang_cfg) throws Exception{
// load language config file
Vector vLangCodeTable = new Vector();
Vector vLangNameTable = new Vector();
String strNL = new String(new char[] { '\n' });
// This file is looked up from the class path root, not under /res/, and at most 3000 bytes of it
// are read.
InputStream stream = new String().getClass().getResourceAsStream("/" + lang_cfg);
DataInputStream dis = new DataInputStream(stream);
byte[] byData = new byte[3000];
try {
dis.read(byData);
dis.close();
System.gc();
}
catch (Exception ex) {}
String strConfig = GameDataLoader.decodeUtf8(byData);
int nIdentifier = strConfig.indexOf("[lang]");
int nPos1 = strConfig.indexOf(strNL, nIdentifier);
boolean bOK=true;
// one line per language: code, name
while(bOK){
// nPos1 points at a newline, so stepping past it gives the start of the next line.
nPos1++;
int nPos = strConfig.indexOf(strNL,nPos1);
if(nPos1 > 0 && nPos > 0){
String strHex = strConfig.substring(nPos1, nPos);
// A line of one character or less, such as one holding only a carriage return, ends the list.
if(strHex.length() > 1){
// Each line reads code,name. The code is the first two characters, and the name runs from after
// the comma to one character before the newline, so "de,Deutsch" followed by a carriage return
// gives the code de and the name Deutsch.
String strLangCode = strHex.substring(0,2);
vLangCodeTable.addElement(strLangCode);
String strLangName = strHex.substring(strHex.indexOf(",")+1,strHex.length()-1);
vLangNameTable.addElement(strLangName);
// nPos is itself a newline, so this search returns nPos, and the next pass starts right after it.
nPos1 = strConfig.indexOf(strNL,nPos);
} else bOK = false;
}//if
else{
bOK = false;
}
}//while
GameEngine.langCodes = new String[vLangCodeTable.size()];
GameEngine.langNames = new String[vLangNameTable.size()];
GameEngine.langCharCodes = new int[vLangNameTable.size()][];
for(int i=0;i<GameEngine.langCodes.length;i++)
{
GameEngine.langCodes[i] = (String)vLangCodeTable.elementAt(i);
String strLangName = (String)vLangNameTable.elementAt(i);
GameEngine.langNames[i] = strLangName.toUpperCase();
// Names are upper-cased and then encoded with the small font.
GameEngine.langCharCodes[i] = encodeText(GameEngine.langNames[i], true);
}
} // loadLanguages

//reads one byte of a resource, throws if it is missing
public static final void checkResource(String resource) throws Exception{
InputStream stream = new String().getClass().getResourceAsStream("/res/" + resource);
DataInputStream dis = new DataInputStream(stream);
// Only this read reveals a missing resource, because wrapping a null stream does not fail.
dis.read();
dis.close();
}

//get portal url from lang config
public static final void loadPortalUrl(){
InputStream stream = new String().getClass().getResourceAsStream("/lang.txt");
byte[] byData = new byte[2000];
String strConfig = null;
try {
stream.read(byData);
stream.close();
System.gc();
strConfig = GameDataLoader.decodeUtf8(byData);
}
catch (Exception ex) {}
// No [urls] tag, or one at index 0, leaves the portal URL null.
int nIdentifier = strConfig.indexOf("[urls]");
if(nIdentifier > 0){
int urlIdentifier = strConfig.indexOf("portal=", nIdentifier);
if(urlIdentifier >= 0){
int start = urlIdentifier+"portal=".length();
// The URL runs from after portal= to one character before the next newline.
GameEngine.portalUrl = strConfig.substring(start, strConfig.indexOf(new String(new char[] { '\n' }), start)-1);
}
else
GameEngine.portalUrl = null;
}
else
GameEngine.portalUrl = null;
}

//get community url from lang.txt
public static final void loadCommunityUrl(){
InputStream stream = new String().getClass().getResourceAsStream("/lang.txt");
byte[] byData = new byte[2000];
String strConfig = null;
try {
stream.read(byData);
stream.close();
System.gc();
strConfig = GameDataLoader.decodeUtf8(byData);
}
catch (Exception ex) {}
int nIdentifier = strConfig.indexOf("[urls]");
if(nIdentifier > 0){
int urlIdentifier = strConfig.indexOf("community=", nIdentifier);
if(urlIdentifier > 0){
int start = urlIdentifier+"community=".length();
GameEngine.communityUrl = strConfig.substring(start, strConfig.indexOf(new String(new char[] { '\n' }), start)-1);
}
else
GameEngine.communityUrl = null;
}
else
GameEngine.communityUrl = null;
}

//read message and url for demo version from lang.txt
public static final void loadDemoInfo(){
// The defaults are set first, so without a [demo] section there is no demo text and no URL, even
// if an earlier call set them.
GameEngine.demoText = new int[0];
GameEngine.demoUrl = null;

InputStream stream = new String().getClass().getResourceAsStream("/lang.txt");
byte[] byData = new byte[2000];
String strConfig = null;
try {
stream.read(byData);
stream.close();
System.gc();
strConfig = GameDataLoader.decodeUtf8(byData);
}
catch (Exception ex) {}
int nIdentifier = strConfig.indexOf("[demo]");
if(nIdentifier > 0){
// loadTextTables reads this flag to put DEMO in front of text blocks 4 and 5.
Barraki.paused = true;

// The keys carry the current language code, so with code de the message key is msg__de=; the
// message runs to one character before the newline.
int msgIdentifier = strConfig.indexOf("msg__"+GameEngine.langCodes[GameEngine.langIndex]+"=", nIdentifier);
msgIdentifier+=("msg__"+GameEngine.langCodes[GameEngine.langIndex]+"=").length();
String descr = strConfig.substring(msgIdentifier, strConfig.indexOf(new String(new char[] { '\n' }), msgIdentifier)-1);
GameEngine.demoText = GameDataLoader.encodeText(descr, true);

try{
String urlKey = "url__"+GameEngine.langCodes[GameEngine.langIndex]+"=";
int urlIdentifier = strConfig.indexOf(urlKey, nIdentifier);
// The URL is optional: if there is no url__ key for this language, it stays null.
if(urlIdentifier >= 0) {
urlIdentifier+=urlKey.length();
int lineEnd = strConfig.indexOf(new String(new char[] { '\n' }), urlIdentifier);
GameEngine.demoUrl = strConfig.substring(urlIdentifier, lineEnd -1);
}
else
GameEngine.demoUrl = null;
}
catch(Exception e){
GameEngine.demoUrl = null;
System.out.println("Error during reading demo url in lang.txt");
e.printStackTrace();
}
}
else{
Barraki.paused = false;
}
}

public static final void vibrate(int value){
Haptics.pulse("vibra");
}
}
