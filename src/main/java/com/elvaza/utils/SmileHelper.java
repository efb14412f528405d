/*
 * Maps emoji character sequences to bundled PNG images and short Russian descriptions, and turns
 * plain or spannable text into text where each known emoji is covered by an ImageSpan. The static
 * initializer fills three parallel tables (codes, resources, strings), records how many entries
 * fall into each of five picker pages, builds a set of first characters used as a quick pre-check,
 * and fixes the icon size and a per-device cap on replacements. getSmiledText runs the pre-check
 * and then insertSmiles, which scans the table entry by entry, loads bitmaps through a small LRU
 * cache and, when a screen reader with touch exploration is active, can replace each emoji with a
 * spoken description. A separate group of methods keeps a most-recent-first list of up to 30
 * picked codes in default SharedPreferences and resolves them back to resource names.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import androidx.collection.LruCache;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.ScaleTextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import su.ynd.kate81.R;

/**
 * Holds only static state and static methods; the class is abstract and no subclass or instance is
 * used by any member shown here.
 */
public abstract class SmileHelper {
    /**
     * Emoji sequences, indexed in step with resources and strings; slots after the last filled
     * index stay null, as do any slots the SDK-conditional entries leave unused on older devices.
     */
    public static final String[] codes;
    /**
     * Asset base names without the ".png" suffix; a null here means the code is listed for the
     * picker only and insertSmiles and the first-character set both ignore it.
     */
    public static final String[] resources;
    /**
     * Optional description per index; getReplaceString falls back to the bare prefix when the slot
     * is null.
     */
    public static final String[] strings;
    
    /**
     * Entry counts of the five picker groups in table order, filled at the group boundaries in the
     * static initializer; pages[0] is also the index where the second group starts.
     */
    public static int[] pages=new int[5];
    
    /**
     * Distinct first chars of every code that has an image, used by checkIfSmilesExist to skip
     * text that cannot contain any known emoji.
     */
    private static char[] beginnings;
    
    /**
     * Icon width and height in pixels for every ImageSpan, computed once from the small text
     * dimension and the text scale.
     */
    static int size;
    /**
     * Upper bound on ImageSpans created per insertSmiles call; set to 1000 unless the SDK and
     * model checks below lower it.
     */
    static int max_smiles;
    /**
     * Lazily loaded by getRecentSmiles and mutated by setRecentSmileAndSave; holds code strings,
     * most recent first.
     */
    private static ArrayList recent_smiles;
    
    /**
     * Tri-state: null until the first insertSmiles call sets it from initBlind; getReplaceString
     * unboxes it, so it must be set before that method runs.
     */
    public static Boolean blind=null;
    /**
     * Leading word of every spoken replacement built by getReplaceString.
     */
    public static String prefix="смайл";

    static 
    {
        // Both flags gate entries that are only added on newer SDK levels; each skipped entry
        // shifts the index of every later entry down by one, so indices past the first conditional
        // are not stable across devices.
        final boolean KitKatSmiles = Build.VERSION.SDK_INT >= 19;
        final boolean AndroidLollipopSmiles = Build.VERSION.SDK_INT >= 21;
        
        // Running write index shared by the whole table; every entry after the first one is
        // introduced with i++ so i always points at the slot being filled.
        int i=0;
        
        // Fixed capacity of 622 per table; the total with both SDK flags true must fit, otherwise
        // the next i++ write throws ArrayIndexOutOfBoundsException from the static initializer.
        codes=new String[622];
        resources=new String[622];
        strings = new String[622];
        // Index 0; from here to index 57 no entry is conditional, which is why replaceVkSmiles can
        // address indices 1 to 57 by fixed number on every SDK level.
        codes[i]="\uD83D\uDE04";
        resources[i]="smile135";
        strings[i]="смех";
        i++;codes[i]="\uD83D\uDE03";
        resources[i]="smile02";
        strings[i]="улыбка с открытым ртом";
        i++;codes[i]="\uD83D\uDE00";
        resources[i]="smile149";
        strings[i]="смех";
        i++;codes[i]="\uD83D\uDE0A";
        resources[i]="smile01";
        strings[i]="с улыбающимися глазами";
        
        i++;codes[i]="☺";
        resources[i]="smile148";
        strings[i]="улыбка";
        
        i++;codes[i]="\uD83D\uDE09";
        resources[i]="smile03";
        strings[i]="подмигивание";
        
        i++;codes[i]="\uD83D\uDE0D";
        resources[i]="smile07";
        strings[i]="влюблён";
        
        i++;codes[i]="\uD83D\uDE18";
        resources[i]="smile139";
        strings[i]="воздушный поцелуй";
        
        i++;codes[i]="\uD83D\uDE1A";
        resources[i]="smile25";
        strings[i]="поцелуй с закрытыми глазами";
        
        i++;codes[i]="\ud83d\ude17";
        resources[i]="emoji_1f617";
        strings[i]="поцелуй";
        
                
        i++;codes[i]="\uD83D\uDE19";
        resources[i]="smiled83dde19";
        strings[i]="поцелуй";
        
        i++;codes[i]="\uD83D\uDE1C";
        resources[i]="smile05";
        strings[i]="подмигивает с высунутым языком";
        
        i++;codes[i]="\uD83D\uDE1D";
        resources[i]="smile137";
        strings[i]="смеётся с высунутым языком";
        
        i++;codes[i]="\uD83D\uDE1B";
        resources[i]="smile151";
        strings[i]="с высунутым языком";
        
        i++;codes[i]="\uD83D\uDE33";
        resources[i]="smile23";
        strings[i]="краснею";
        
        i++;codes[i]="\uD83D\uDE01";
        resources[i]="smiled83dde01";
        strings[i]="усмешка";

        i++;codes[i]="\uD83D\uDE14";
        resources[i]="smile11";
        strings[i]="задумчивый";

        i++;codes[i]="\uD83D\uDE0C";
        resources[i]="smile17";
        strings[i]="облегчение";

        i++;codes[i]="\uD83D\uDE12";
        resources[i]="smile09";
        strings[i]="печаль";

        i++;codes[i]="\uD83D\uDE1E";
        resources[i]="smile159";
        strings[i]="разочарование";

        i++;codes[i]="\uD83D\uDE23";
        resources[i]="smile154";
        strings[i]="настойчивый";

        i++;codes[i]="\uD83D\uDE22";
        resources[i]="smile12";
        strings[i]="слёзы на глазах";
        
        i++;codes[i]="\uD83D\uDE02";
        resources[i]="smile136";
        strings[i]="слёзы радости";

        i++;codes[i]="\uD83D\uDE2D";
        resources[i]="smile13";
        strings[i]="громкий плач";
        
        i++;codes[i]="\uD83D\uDE2A";
        resources[i]="smile143";
        strings[i]="сонный";

        i++;codes[i]="\uD83D\uDE25";
        resources[i]="smile150";
        strings[i]="разочарован";

        i++;codes[i]="\uD83D\uDE30";
        resources[i]="smile21";
        strings[i]="холодный пот";

        i++;codes[i]="\uD83D\uDE05";
        resources[i]="smile157";
        strings[i]="радость в холодном поту";
        
        i++;codes[i]="\uD83D\uDE13";
        resources[i]="smiled83dde13";
        strings[i]="грусть в холодном поту";

        i++;codes[i]="\uD83D\uDE29";
        resources[i]="smile14";
        strings[i]="устал";

        i++;codes[i]="\uD83D\uDE2B";
        resources[i]="smile144";
        strings[i]="очень устал";

        i++;codes[i]="\uD83D\uDE28";
        resources[i]="smile15";
        strings[i]="испуг";

        i++;codes[i]="\uD83D\uDE31";
        resources[i]="smile163";
        strings[i]="кричит от страха";

        i++;codes[i]="\uD83D\uDE20";
        resources[i]="smile18";
        strings[i]="злой";

        i++;codes[i]="\uD83D\uDE21";
        resources[i]="smile19";
        strings[i]="очень злой";

        i++;codes[i]="\uD83D\uDE24";
        resources[i]="smile153";
        strings[i]="триумф";

        i++;codes[i]="\uD83D\uDE16";
        resources[i]="smile152";
        strings[i]="смущение";
        
        i++;codes[i]="\uD83D\uDE06";
        resources[i]="smile04";
        strings[i]="смех с зажмуренными глазами";

        i++;codes[i]="\uD83D\uDE0B";
        resources[i]="smile06";
        strings[i]="улыбка";
        
        i++;codes[i]="\uD83D\uDE37";
        resources[i]="smile24";
        strings[i]="болен";
        
        i++;codes[i]="\uD83D\uDE0E";
        resources[i]="smile08";
        strings[i]="крутой";

        i++;codes[i]="\uD83D\uDE34";
        resources[i]="smile138";
        strings[i]="сон";
        
        i++;codes[i]="\uD83D\uDE35";
        resources[i]="smile134";
        strings[i]="глаза крестиками";
        
        i++;codes[i]="\uD83D\uDE32";
        resources[i]="smile22";
        strings[i]="удивление";

        i++;codes[i]="\uD83D\uDE1F";
        resources[i]="smile140";
        strings[i]="обеспокоен";

        i++;codes[i]="\uD83D\uDE26";
        resources[i]="smile133";
        strings[i]="опечален";
        
        i++;codes[i]="\uD83D\uDE27";
        resources[i]="smile155";
        strings[i]="страдаю";

        i++;codes[i]="\uD83D\uDE08";
        resources[i]="smile26";
        strings[i]="добрый чертёнок";

        i++;codes[i]="\uD83D\uDC7F";
        resources[i]="smile145";
        strings[i]="злой чертёнок";
        
        i++;codes[i]="\uD83D\uDE2E";
        resources[i]="smile158";
        strings[i]="недоумение";
        
        i++;codes[i]="\uD83D\uDE2C";
        resources[i]="smile141";
        strings[i]="усмешка";
        
        i++;codes[i]="\uD83D\uDE10";
        resources[i]="smile16";
        strings[i]="нейтральный";

        i++;codes[i]="\uD83D\uDE15";
        resources[i]="smile131";
        strings[i]="недоволен";

        i++;codes[i]="\uD83D\uDE2F";
        resources[i]="smile132";
        strings[i]="недоумение";

        i++;codes[i]="\uD83D\uDE36";
        resources[i]="smile142";
        strings[i]="рот на замок";

        i++;codes[i]="\uD83D\uDE07";
        resources[i]="smile20";
        strings[i]="святой";

        // Index 56, one of the slots replaceVkSmiles switches between two image names; index 57
        // follows directly.
        i++;codes[i]="\uD83D\uDE0F";
        resources[i]="smile10";
        strings[i]="ухмылка";

        i++;codes[i]="\uD83D\uDE11";
        resources[i]="smile156";
        strings[i]="без эмоций";
        
        i++;codes[i]="\uD83D\uDE42";
        resources[i]="emoji_d83dde42";
        strings[i]="улыбка";
        
        
        i++;codes[i]="\uD83E\uDD17";
        resources[i]="emoji_d83edd17";
        strings[i]="обнимаю";
        
        i++;codes[i]="\uD83E\uDD14";
        resources[i]="emoji_d83edd14";
        strings[i]="думаю";
        
        i++;codes[i]="\uD83D\uDE44";
        resources[i]="emoji_d83dde44";
        strings[i]="вращаю глазами";
        
        i++;codes[i]="\ud83e\udd10";
        resources[i]="emoji_d83edd10";
        strings[i]="рот на замок";
        
        i++;codes[i]="\ud83e\udd13";
        resources[i]="emoji_d83edd13";
        strings[i]="ботаник";
        
        
                
        i++;codes[i]="\u2639";
        resources[i]="emoji_2639";
        strings[i]="хмурый";
        
        i++;codes[i]="\uD83D\uDE41";
        resources[i]="emoji_d83dde41";
        strings[i]="слегка грустный";
        
        i++;codes[i]="\uD83D\uDE43";
        resources[i]="emoji_d83dde43";
        strings[i]="вниз головой";
        
        i++;codes[i]="\ud83e\udd12";
        resources[i]="emoji_d83edd12";
        strings[i]="с градусником";
        
        i++;codes[i]="\ud83e\udd15";
        resources[i]="emoji_d83edd15";
        strings[i]="перевязанное лицо";
        
        i++;codes[i]="\ud83e\udd11";
        resources[i]="emoji_d83edd11";
        strings[i]="деньги";
        
        i++;codes[i]="\ud83e\udd25";
        resources[i]="emoji_d83edd25";
        strings[i]="вырос нос";
        
        i++;codes[i]="\ud83e\udd27";
        resources[i]="emoji_d83edd27";
        strings[i]="сморкаюсь";
        
        i++;codes[i]="\ud83e\udd23";
        resources[i]="emoji_d83edd23";
        strings[i]="Катаюсь по полу со смеху";
        
        i++;codes[i]="\ud83e\udd24";
        resources[i]="emoji_d83edd24";
        strings[i]="пускаю слюни";
        
        i++;codes[i]="\ud83e\udd22";
        resources[i]="emoji_d83edd22";
        strings[i]="тошнит";
        
        i++;codes[i]="\ud83e\udd20";
        resources[i]="emoji_d83edd20";
        strings[i]="ковбой";
        
        i++;codes[i]="\ud83e\udd2b";
        resources[i]="emoji_d83edd2b";
        strings[i]="тише";
        
        i++;codes[i]="\ud83e\udd28";
        resources[i]="emoji_d83edd28";
        strings[i]="с поднятой бровью";
        
        i++;codes[i]="\ud83e\udd26\u200d\u2640";
        resources[i]="emoji_d83edd26200d2640";
        strings[i]="фейспалм женщина";
        
        i++;codes[i]="\ud83e\udd26";
        resources[i]="emoji_d83edd26";
        strings[i]="фейспалм";
        
        i++;codes[i]="\ud83e\udd2d";
        resources[i]="emoji_d83edd2d";
        strings[i]="улыбаюсь прикрыв рот";
        
        i++;codes[i]="\ud83e\udd2f";
        resources[i]="emoji_d83edd2f";
        strings[i]="взрыв мозга";
        
        i++;codes[i]="\ud83e\udd2a";
        resources[i]="emoji_d83edd2a";
        strings[i]="безумные глаза";
        
        i++;codes[i]="\ud83e\udd70";
        resources[i]="emoji_d83edd70";
        strings[i]="улыбающееся лицо с сердечками";
        
        i++;codes[i]="\ud83e\udd7a";
        resources[i]="emoji_d83edd7a";
        strings[i]="умоляющее лицо";
        
        i++;codes[i]="\ud83e\udd72";
        resources[i]="emoji_d83edd72";
        strings[i]="улыбка со слезой";
        
        i++;codes[i]="\ud83e\udd37\u200d\u2642";
        resources[i]="emoji_d83edd37200d2642";
        strings[i]="пожимаю плечами мужчина";
        
        i++;codes[i]="\ud83e\udd37";
        resources[i]="emoji_d83edd37";
        strings[i]="пожимаю плечами";
        
        i++;codes[i]="\ud83e\udd74";
        resources[i]="emoji_d83edd74";
        strings[i]="искривлённое лицо";
        
        i++;codes[i]="\ud83e\udd73";
        resources[i]="emoji_d83edd73";
        strings[i]="вечеринка";
        
        i++;codes[i]="\ud83e\udd76";
        resources[i]="emoji_d83edd76";
        strings[i]="замерзаю";
        
        i++;codes[i]="\u2620";
        resources[i]="emoji_2620";
        strings[i]="череп и кости";
        
        i++;codes[i]="\ud83e\udd21";
        resources[i]="emoji_d83edd21";
        strings[i]="клоун";
        
        i++;codes[i]="\ud83e\udd2c";
        resources[i]="emoji_d83edd2c";
        strings[i]="ругаюсь";
        
        i++;codes[i]="\ud83e\udde0";
        resources[i]="emoji_d83edde0";
        strings[i]="мозг";
        
        
        
                
        // From here many entries set a resource but no strings value, so their spoken replacement
        // is only the prefix word.
        i++;codes[i]="\uD83D\uDC72";
        resources[i]="smiled83ddc72";
        
        i++;codes[i]="\uD83D\uDC73";
        resources[i]="smiled83ddc73";

        i++;codes[i]="\uD83D\uDC6E";
        resources[i]="smiled83ddc6e";
                
        // Code-only entry: it gets a picker slot but no resource, so it never becomes an ImageSpan
        // and does not contribute to beginnings.
        i++;codes[i]="\uD83D\uDC82";
        
        i++;codes[i]="\uD83D\uDC76";
        resources[i]="emoji_1f476";
        strings[i]="ребёнок";
                
        // Two entries on consecutive lines; only the second receives the resource and description,
        // because those assignments use the already incremented i.
        i++;codes[i]="\uD83D\uDC66";
        i++;codes[i]="\uD83D\uDC67";
        resources[i]="smiled83ddc67";
        strings[i]="девочка";
        
        i++;codes[i]="\uD83D\uDC68";
        resources[i]="smiled83ddc68";
        strings[i]="мужчина";
        
        i++;codes[i]="\uD83D\uDC69";

        // First SDK-dependent entry; below SDK 19 it is skipped, and every later index including
        // the page boundaries moves down by one for each skipped entry.
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC74";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC75";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC71";}
        
        i++;codes[i]="\uD83D\uDC7C";
        resources[i]="emoji_1f47c";
        strings[i]="ангелочек";

        i++;codes[i]="\uD83D\uDC78";
        resources[i]="emoji_1f478";
        strings[i]="принцесса";

        
        i++;codes[i]="\uD83D\uDE3A";
        resources[i]="smiled83dde3a";
        strings[i]="улыбающийся кот";
        
        i++;codes[i]="\uD83D\uDE38";
        resources[i]="smiled83dde38";
        strings[i]="улыбающийся кот";
        
        i++;codes[i]="\uD83D\uDE3B";
        resources[i]="smiled83dde3b";
        strings[i]="влюблённый кот";
        
        i++;codes[i]="\uD83D\uDE3D";
        resources[i]="smiled83dde3d";
        strings[i]="целующий кот";
        
        i++;codes[i]="\uD83D\uDE3C";
        resources[i]="smiled83dde3c";
        strings[i]="ухмыляющийся кот";

        i++;codes[i]="\uD83D\uDE40";
        resources[i]="smiled83dde40";
        strings[i]="испуганный кот";

        i++;codes[i]="\uD83D\uDE3F";
        resources[i]="smiled83dde3f";
        strings[i]="плачущий кот";

        i++;codes[i]="\uD83D\uDE39";
        resources[i]="smiled83dde39";
        strings[i]="кот со слезами радости";

        i++;codes[i]="\uD83D\uDE3E";
        resources[i]="smiled83dde3e";
        strings[i]="злой кот";
        
        i++;codes[i]="\uD83D\uDC79";
        resources[i]="smile147";
        strings[i]="Японский Огре";
        
        i++;codes[i]="\uD83D\uDC7A";
        resources[i]="smile165";
        
        i++;codes[i]="\uD83D\uDE48";
        resources[i]="smiled83dde48";
        strings[i]="Обезьяна закрыла глаза";

        i++;codes[i]="\uD83D\uDE49";
        resources[i]="smiled83dde49";
        strings[i]="Обезьяна закрыла уши";

        i++;codes[i]="\uD83D\uDE4A";
        resources[i]="smiled83dde4a";
        strings[i]="Обезьяна закрыла рот";
        
        i++;codes[i]="\uD83D\uDC80";
        resources[i]="emoji_1f480";
        strings[i]="череп";
        
        i++;codes[i]="\uD83D\uDC7D";
        resources[i]="smile146";
        strings[i]="пришелец";
        
        i++;codes[i]="\uD83D\uDCA9";
        resources[i]="smile161";
        strings[i]="какашка";
        
        i++;codes[i]="\uD83D\uDD25";
        resources[i]="smiled83ddd25";
        strings[i]="огонь";
        
        i++;codes[i]="\u2728";
        resources[i]="emoji_2728";
        strings[i]="звёзды";
        
        i++;codes[i]="\uD83C\uDF1F";
        resources[i]="smile35";
        strings[i]="сверкающая звезда";
        
        i++;codes[i]="\uD83D\uDCAB";
        resources[i]="emoji_1f4ab";
        strings[i]="падающая звезда";

        i++;codes[i]="\uD83D\uDCA5";
        resources[i]="smiled83ddca5";
        strings[i]="взрыв";

        i++;codes[i]="\uD83D\uDCA2";
        resources[i]="emoji_1f4a2";
        
        
        i++;codes[i]="\uD83D\uDCA6";
        resources[i]="smile164";
        strings[i]="капли";
        
        i++;codes[i]="\uD83D\uDCA7";
        resources[i]="smiled83ddca7";
        strings[i]="капля";
        
        i++;codes[i]="\uD83D\uDCA4";
        resources[i]="emoji_1f4a4";
        
        i++;codes[i]="\uD83D\uDCA8";
        resources[i]="smiled83ddca8";
        strings[i]="пыль";
        
        i++;codes[i]="\uD83D\uDC42";
        i++;codes[i]="\uD83D\uDC40";
        resources[i]="smile115";
        strings[i]="глаза";
        
        i++;codes[i]="\uD83D\uDC43";
        resources[i]="smile117";
        strings[i]="нос";

        i++;codes[i]="\uD83D\uDC45";
        resources[i]="smiled83ddc45";
        strings[i]="язык";
        
        i++;codes[i]="\uD83D\uDC44";
        resources[i]="smiled83ddc44";
        strings[i]="губы";

        i++;codes[i]="\uD83D\uDC4D";
        resources[i]="smile28";
        strings[i]="большой палец вверх";
        
        i++;codes[i]="\uD83D\uDC4E";
        resources[i]="smile29";
        strings[i]="большой палец вниз";
        
        i++;codes[i]="\uD83D\uDC4C";
        resources[i]="smile32";
        strings[i]="окей";
        
        i++;codes[i]="\uD83D\uDC4A";
        resources[i]="smile169";
        strings[i]="кулак";
        
        i++;codes[i]="\u270A";
        resources[i]="smile270a";
        strings[i]="сжатая ладонь";
        
        
        i++;codes[i]="\u270C";
        resources[i]="smile31";
        strings[i]="знак победы";
        

         i++;codes[i]="\uD83D\uDC4B";
         resources[i]="smiled83ddc4b";
         strings[i]="машет рукой";
        
        
        i++;codes[i]="\u270B";
        resources[i]="smile170";
        strings[i]="ладонь";

        i++;codes[i]="\uD83D\uDC50";
        resources[i]="smiled83ddc50";
        strings[i]="ладони";
        
        i++;codes[i]="\uD83D\uDC46";
        resources[i]="smile118";
        strings[i]="палец вверх";
        
        i++;codes[i]="\uD83D\uDC47";
        resources[i]="smile119";
        strings[i]="палец вниз";
        
        i++;codes[i]="\uD83D\uDC49";
        resources[i]="emoji_1f449";
        strings[i]="палец вправо";
        
        i++;codes[i]="\uD83D\uDC48";
        resources[i]="smile120";
        strings[i]="палец влево";
        
        i++;codes[i]="\uD83D\uDE4C";
        resources[i]="smiled83dde4c";
        strings[i]="Поднял руки над собой";
        
        i++;codes[i]="\uD83D\uDE4F";
        resources[i]="smile171";
        strings[i]="удар в ладоши";
        
        i++;codes[i]="\u261D";
        resources[i]="smile30";
        strings[i]="палец вверх";
        
        i++;codes[i]="\uD83D\uDC4F";
        resources[i]="smile168";
        strings[i]="хлопаю";

        i++;codes[i]="\uD83D\uDCAA";
        resources[i]="smile125";
        strings[i]="бицепс";
        
        i++;codes[i]="\uD83D\uDD95";
        resources[i]="smiled83ddd95";
        strings[i]="средний палец";
        
        i++;codes[i]="\uD83E\uDD18";
        resources[i]="smiled83edd18";
        strings[i]="жест рога";

        i++;codes[i]="\uD83E\uDD1E";
        resources[i]="emoji_d83edd1e";
        strings[i]="перекрещенные пальцы";

        i++;codes[i]="\uD83E\uDD19";
        resources[i]="emoji_d83edd19";
        strings[i]="позвони мне";

        i++;codes[i]="\uD83D\uDD96";
        resources[i]="emoji_d83ddd96";
        strings[i]="вулканское приветствие";

        i++;codes[i]="\uD83E\uDD1D";
        resources[i]="emoji_d83edd1d";
        strings[i]="рукопожатие";

        i++;codes[i]="\u270D";
        resources[i]="emoji_270d";
        strings[i]="пишущая рука";

        i++;codes[i]="\uD83D\uDD90";
        resources[i]="emoji_d83ddd90";
        strings[i]="растопыренная ладонь";
        
       i++;codes[i]="\uD83E\uDD1B";
       resources[i]="emoji_d83edd1b";
       strings[i]="кулак влево";
        
        // Added only from SDK 21, and without a resource, so it appears solely in the picker.
        if (AndroidLollipopSmiles) {i++;codes[i]="\uD83E\uDD33";}
     
        i++;codes[i]="\uD83D\uDEB6";
        resources[i]="smiled83ddeb6";
        
        i++;codes[i]="\uD83C\uDFC3";
        resources[i]="smiled83cdfc3";
        strings[i]="бегу";
        
        i++;codes[i]="\uD83D\uDC83";
        resources[i]="smiled83ddc83";
        
        i++;codes[i]="\uD83D\uDD7A";
        resources[i]="emoji_d83ddd7a";
        strings[i]="танцую";
        
        i++;codes[i]="\uD83C\uDFCB";
        resources[i]="emoji_d83cdfcb";
        strings[i]="штангист";
        
        i++;codes[i]="\uD83D\uDC6B";
        resources[i]="smiled83ddc6b";

        i++;codes[i]="\uD83D\uDC6A";
        resources[i]="smiled83ddc6a";
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC6C";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC6D";}
        i++;codes[i]="\uD83D\uDC8F";
        resources[i]="smiled83ddc8f";

        i++;codes[i]="\uD83D\uDC91";
        resources[i]="smiled83ddc91";

        i++;codes[i]="\uD83D\uDC6F";
        resources[i]="smiled83ddc6f";
        
        
        i++;codes[i]="\uD83D\uDE46";
        resources[i]="smiled83dde46";

        i++;codes[i]="\uD83D\uDE45";
        resources[i]="smiled83dde45";

        

        i++;codes[i]="\uD83D\uDC81";
        resources[i]="smiled83ddc81";

        
        i++;codes[i]="\uD83D\uDE4B";
        i++;codes[i]="\uD83D\uDC86";
        i++;codes[i]="\uD83D\uDC87";

        
        i++;codes[i]="\uD83D\uDC85";
        resources[i]="smiled83ddc85";
        
        i++;codes[i]="\uD83D\uDC70";
        resources[i]="smiled83ddc70";

        i++;codes[i]="\uD83D\uDE4E";
        i++;codes[i]="\uD83D\uDE4D";
        resources[i]="emoji_1f64d";
        
        i++;codes[i]="\uD83D\uDE47";
        resources[i]="smiled83dde47";
        
        i++;codes[i]="\uD83C\uDFA9";
        
        i++;codes[i]="\uD83D\uDC51";
        resources[i]="smile121";
        
        i++;codes[i]="\uD83D\uDC5F";
        resources[i]="smiled83ddc5f";

        i++;codes[i]="\uD83D\uDC61";
        resources[i]="smiled83ddc61";
        
        i++;codes[i]="\uD83D\uDC60";
        resources[i]="smile122";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC62";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC55";}

        i++;codes[i]="\uD83D\uDC54";
        resources[i]="smiled83ddc54";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC5A";}
        
        i++;codes[i]="\uD83D\uDC57";

        i++;codes[i]="\uD83D\uDC56";

        i++;codes[i]="\uD83D\uDC59";
        resources[i]="smiled83ddc59";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDCBC";}

        i++;codes[i]="\uD83D\uDC5C";

        i++;codes[i]="\uD83D\uDC5B";
        resources[i]="smiled83ddc5b";
        
        i++;codes[i]="\uD83D\uDC53";
        resources[i]="smiled83ddc53";
        strings[i]="очки";
        
        i++;codes[i]="\uD83C\uDF80";
        resources[i]="smiled83cdf80";
        strings[i]="бант";
        
        i++;codes[i]="\uD83C\uDF02";
        resources[i]="emoji_1f302";
        
        
        i++;codes[i]="\uD83D\uDC84";
        resources[i]="smiled83ddc84";
        
        i++;codes[i]="\uD83D\uDC9B";
        resources[i]="smiled83ddc9b";
        
        i++;codes[i]="\uD83D\uDC99";
        resources[i]="smiled83ddc99";
        
        i++;codes[i]="\uD83D\uDC9C";
        resources[i]="smiled83ddc9c";
        
        i++;codes[i]="\uD83D\uDC9A";
        resources[i]="smiled83ddc9a";

        i++;codes[i]="\uD83D\uDDA4";
        resources[i]="emoji_d83ddda4";
        strings[i]="чёрное сердце";

        i++;codes[i]="\u2764";
        resources[i]="smile27";
        strings[i]="сердце";
        
        i++;codes[i]="\uD83E\uDDE1";
        resources[i]="emoji_d83edde1";
        strings[i]="оранжевое сердце";

        i++;codes[i]="\uD83E\uDD0D";
        resources[i]="emoji_d83edd0d";
        strings[i]="белое сердце";
        
        i++;codes[i]="\uD83D\uDC94";
        resources[i]="smile58";
        strings[i]="разбитое сердце";
        
        i++;codes[i]="\uD83D\uDC97";
        resources[i]="smiled83ddc97";
        
        i++;codes[i]="\uD83D\uDC93";
        resources[i]="smiled83ddc93";
        
        i++;codes[i]="\uD83D\uDC95";
        resources[i]="smiled83ddc95";
        
        i++;codes[i]="\uD83D\uDC96";
        resources[i]="smiled83ddc96";
        
        i++;codes[i]="\uD83D\uDC9E";
        resources[i]="smiled83ddc9e";
        
        i++;codes[i]="\uD83D\uDC98";
        resources[i]="smiled83ddc98";
        strings[i]="стрела пронзает сердце";

        i++;codes[i]="\u2763";
        resources[i]="smile2763";
        strings[i]="сердце как восклицательный знак";
        
        i++;codes[i]="\uD83D\uDC8C";
        resources[i]="smiled83ddc8c";
        
        i++;codes[i]="\uD83D\uDC8B";
        resources[i]="smile160";
        strings[i]="след от поцелуя";
        
        i++;codes[i]="\uD83D\uDC8D";
        resources[i]="smiled83ddc8d";
        
        i++;codes[i]="\uD83D\uDC8E";
        resources[i]="smiled83ddc8e";

        i++;codes[i]="\uD83D\uDC64";
        i++;codes[i]="\uD83D\uDC65";
        resources[i]="emoji_1f465";
        
        i++;codes[i]="\uD83D\uDCAC";
        resources[i]="smile126";
        
        i++;codes[i]="\uD83D\uDC63";
        resources[i]="smiled83ddc63";
        
        i++;codes[i]="\uD83D\uDCAD";
        resources[i]="smile59";
        
        // End of the first group: ++i is the count of entries written so far, so pages[0] stores
        // that count and the second group begins at that same index.
        pages[0]=++i;codes[i]="\uD83D\uDC36";
        resources[i]="smile60";
        strings[i]="щенок";
        
        i++;codes[i]="\uD83D\uDC3A";
        resources[i]="smile107";
        strings[i]="волк";
        
        i++;codes[i]="\uD83D\uDC31";
        resources[i]="smile61";
        strings[i]="кот";
        
        i++;codes[i]="\uD83D\uDC2D";
        resources[i]="smile106";
        strings[i]="мышь";
        
        i++;codes[i]="\uD83D\uDC39";
        resources[i]="smiled83ddc39";
        strings[i]="хомяк";
        
        i++;codes[i]="\uD83D\uDC30";
        resources[i]="smiled83ddc30";
        strings[i]="заяц";
        
        i++;codes[i]="\uD83D\uDC38";
        resources[i]="smiled83ddc38";
        strings[i]="лягушка";
        
        i++;codes[i]="\uD83D\uDC2F";
        resources[i]="smile109";
        strings[i]="лицо тигра";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC28";}
        
        i++;codes[i]="\uD83D\uDC3B";
        resources[i]="smile53";
        strings[i]="лицо медведя";
        
        i++;codes[i]="\uD83D\uDC37";
        resources[i]="smile62";
        strings[i]="хрюша";
        
        i++;codes[i]="\uD83D\uDC3D";
        resources[i]="smile108";
        strings[i]="свиной пятачок";
        
        i++;codes[i]="\uD83D\uDC2E";

        i++;codes[i]="\uD83D\uDC17";
        resources[i]="smiled83ddc17";
        
        i++;codes[i]="\uD83D\uDC35";

        i++;codes[i]="\uD83D\uDC12";
        resources[i]="smiled83ddc12";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC34";}
        
        i++;codes[i]="\uD83D\uDC11";
        resources[i]="smile63";
        
        i++;codes[i]="\uD83D\uDC18";
        resources[i]="smile57";
        strings[i]="слон";
        
        i++;codes[i]="\uD83D\uDC3C";
        resources[i]="smile54";
        strings[i]="лицо панды";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC27";}
        i++;codes[i]="\uD83D\uDC26";
        i++;codes[i]="\uD83D\uDC24";
        i++;codes[i]="\uD83D\uDC25";
        resources[i]="smiled83ddc25";
        strings[i]="цыплёнок";
        
        i++;codes[i]="\uD83D\uDC23";
        resources[i]="smile113";
        strings[i]="цыплёнок в скорлупе";
        
        i++;codes[i]="\uD83D\uDC14";
        resources[i]="smile112";
        strings[i]="курица";
        
        i++;codes[i]="\uD83D\uDC0D";
        resources[i]="smiled83ddc0d";
        strings[i]="змея";
        
        i++;codes[i]="\uD83D\uDC22";
        resources[i]="smiled83ddc22";
        strings[i]="черепаха";
        
        i++;codes[i]="\uD83D\uDC1B";
        resources[i]="smile101";
        strings[i]="гусеница";
        
        i++;codes[i]="\uD83D\uDC1D";
        resources[i]="smile102";
        strings[i]="пчела";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC1C";}
        i++;codes[i]="\uD83D\uDC1E";
        i++;codes[i]="\uD83D\uDC0C";
        i++;codes[i]="\uD83D\uDC19";
        i++;codes[i]="\uD83D\uDC1A";

        
        i++;codes[i]="\uD83D\uDC20";
        i++;codes[i]="\uD83D\uDC1F";
        resources[i]="smile103";
        strings[i]="рыба";
        
        i++;codes[i]="\uD83D\uDC2C";
        resources[i]="smile105";
        strings[i]="дельфин";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC0B";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC04";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC0F";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC00";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC03";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC05";}
        i++;codes[i]="\uD83D\uDC07";
        resources[i]="smiled83ddc07";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC09";}
        i++;codes[i]="\uD83D\uDC0E";
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC13";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC15";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC16";}
        
        i++;codes[i]="\uD83D\uDC01";
        resources[i]="smiled83ddc01";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC02";}
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC32";}
        
        i++;codes[i]="\uD83D\uDC0A";
        resources[i]="smiled83ddc0a";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC06";}
        
        i++;codes[i]="\uD83D\uDC08";
        resources[i]="smiled83ddc08";
        strings[i]="кошка";
        
        if (KitKatSmiles) {i++;codes[i]="\uD83D\uDC29";}
        
        i++;codes[i]="\uD83E\uDD84";
        resources[i]="smiled83edd84";

        i++;codes[i]="\uD83D\uDD4A";
        resources[i]="emoji_d83ddd4a";
        strings[i]="голубь мира";
        
        i++;codes[i]="\uD83E\uDD8A";
        resources[i]="emoji_d83edd8a";
        strings[i]="лиса";
        
        i++;codes[i]="\uD83E\uDD81";
        resources[i]="emoji_d83edd81";
        strings[i]="лев";
        
        if (AndroidLollipopSmiles) {i++;codes[i]="\uD83D\uDC3F\uFE0F";}

        i++;codes[i]="\uD83D\uDD77";
        resources[i]="emoji_d83ddd77";
        strings[i]="паук";
        
        i++;codes[i]="\uD83E\uDD89";
        resources[i]="emoji_d83edd89";
        strings[i]="сова";

        i++;codes[i]="\uD83D\uDC3E";
        resources[i]="smiled83ddc3e";
        strings[i]="следы от лап";
        
        
        i++;codes[i]="\uD83D\uDC90";
        resources[i]="smiled83ddc90";
        strings[i]="букет цветов";

        i++;codes[i]="\uD83C\uDF38";
        resources[i]="smile79";

        i++;codes[i]="\uD83C\uDF37";
        resources[i]="smile78";
        strings[i]="тюльпан";

        i++;codes[i]="\uD83C\uDF40";
        resources[i]="smiled83cdf40";

        i++;codes[i]="\uD83C\uDF39";
        resources[i]="smile39";
        strings[i]="роза";

        i++;codes[i]="\uD83E\uDD40";
        resources[i]="emoji_d83edd40";
        strings[i]="увядший цветок";

        i++;codes[i]="\uD83C\uDF3B";
        resources[i]="smile69";

        i++;codes[i]="\uD83C\uDF3A";
        resources[i]="smile68";
        strings[i]="цветок гибискуса";

        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF41";}

        i++;codes[i]="\uD83C\uDF43";
        resources[i]="smiled83cdf43";
        strings[i]="листья на ветру";

        i++;codes[i]="\uD83C\uDF42";

        i++;codes[i]="\uD83C\uDF3F";
        resources[i]="smiled83cdf3f";

        i++;codes[i]="\uD83C\uDF3E";
        resources[i]="smiled83cdf3e";

        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF44";}

        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF35";}
        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF34";}
        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF32";}
        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF33";}

        i++;codes[i]="\uD83C\uDF30";
        i++;codes[i]="\uD83C\uDF31";
        i++;codes[i]="\uD83C\uDF3C";
        resources[i]="smile70";
        
        
        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF10";}
        
        
        i++;codes[i]="\uD83C\uDF1E";
        resources[i]="smiled83cdf1e";
        strings[i]="солнце с лицом";

        i++;codes[i]="\uD83C\uDF1D";
        resources[i]="smiled83cdf1d";

        i++;codes[i]="\uD83C\uDF1A";
        resources[i]="emoji_1f31a";

        if (KitKatSmiles) {i++;codes[i]="\uD83C\uDF11";}
        i++;codes[i]="\uD83C\uDF15";
        i++;codes[i]="\uD83C\uDF1C";
        resources[i]="emoji_1f31c";

        i++;codes[i]="\uD83C\uDF1B";
        resources[i]="emoji_1f31b";
        i++;codes[i]="\uD83C\uDF19";
        resources[i]="emoji_1f319";
        
        if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF0D";}
        
        i++;codes[i]="\uD83C\uDF0B";
        i++;codes[i]="\uD83C\uDF0C";
        resources[i]="emoji_1f30c";
        
        i++;codes[i]="\uD83C\uDF20";
        resources[i]="emoji_1f320";

        i++;codes[i]="\u2B50";
        resources[i]="emoji_2b50";

        i++;codes[i]="\u2600";
        resources[i]="smile67";
        strings[i]="солнце";

        i++;codes[i]="\u26C5";
        resources[i]="smile34";
        strings[i]="солнце за облаками";

        i++;codes[i]="\u2601";
        resources[i]="smile2601";
        strings[i]="облако";

        i++;codes[i]="\u26A1";
        resources[i]="smile26a1";
        strings[i]="молния";

        i++;codes[i]="\u2614";
        resources[i]="emoji_2614";
        strings[i]="зонт";


        i++;codes[i]="\u2744";
        resources[i]="smile162";
        strings[i]="снежинка";

        if (KitKatSmiles) {i++;codes[i]="\u26C4";}

        i++;codes[i]="\uD83C\uDF00";
        resources[i]="emoji_1f300";

        i++;codes[i]="\uD83C\uDF08";
        resources[i]="emoji_1f308";
        strings[i]="радуга";

        i++;codes[i]="\uD83C\uDF0A";
        resources[i]="emoji_1f30a";
        
        
        // Subtracts the earlier count to store only this group's size; for example if pages[0]
        // were 300 and this entry landed at index 500, pages[1] would be 200.
        pages[1]=++i-pages[0];codes[i]="\uD83D\uDC9D";
        resources[i]="smiled83ddc9d";

        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDF8E";}
        i++;codes[i]="\uD83C\uDF93";
        
        i++;codes[i]="\uD83C\uDF86";
        resources[i]="emoji_1f386";

        i++;codes[i]="\uD83C\uDF87";
        resources[i]="emoji_1f387";
        

        i++;codes[i]="\uD83D\uDC7B";
        resources[i]="smile111";

        i++;codes[i]="\uD83C\uDF85";
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDF84";}
        
        i++;codes[i]="\uD83C\uDF81";
        resources[i]="smile42";
        strings[i]="подарок";


        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDF8B";}
        
        i++;codes[i]="\uD83C\uDF89";
        resources[i]="smiled83cdf89";
        strings[i]="хлопушка";
        
        i++;codes[i]="\uD83C\uDF8A";
        resources[i]="smiled83cdf8a";

        i++;codes[i]="\uD83C\uDF88";
        resources[i]="smiled83cdf88";
        strings[i]="воздушный шарик";
        
        i++;codes[i]="\uD83D\uDD2E";
        
        i++;codes[i]="\uD83D\uDCF7";
        resources[i]="smiled83ddcf7";
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCF9";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCBF";}
        i++;codes[i]="\uD83D\uDCC0";
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCBB";}
        
        i++;codes[i]="\uD83D\uDCF1";

        i++;codes[i]="\u260E\uFE0F";
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCDE";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCFA";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCFB";}
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD0A";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD09";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD08";}
        

        i++;codes[i]="\uD83D\uDCE2";
        resources[i]="smiled83ddce2";
        strings[i]="громкоговоритель";

        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCE3";}

        if (KitKatSmiles)       {i++;codes[i]="\u23F3";}
        if (KitKatSmiles)       {i++;codes[i]="\u231B";}
        if (KitKatSmiles)       {i++;codes[i]="\u23F0";}
        if (KitKatSmiles)       {i++;codes[i]="\u231A";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD13";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD12";}
        
        i++;codes[i]="\uD83D\uDD10";
        resources[i]="emoji_1f510";
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD11";}
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCA1";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD06";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD0B";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDEC0";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDEBF";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDEBD";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD27";}
        
        i++;codes[i]="\uD83D\uDD28";
        resources[i]="smiled83ddd28";
        
        i++;codes[i]="\uD83D\uDEAC";
        resources[i]="smiled83ddeac";
        
        i++;codes[i]="\uD83D\uDCA3";
        
        i++;codes[i]="\uD83D\uDD2B";
        resources[i]="smiled83ddd2b";
        strings[i]="пистолет";
        
        i++;codes[i]="\uD83D\uDD2A";
        resources[i]="smiled83ddd2a";
        
        i++;codes[i]="\uD83D\uDC8A";
        resources[i]="smiled83ddc8a";
        
        i++;codes[i]="\uD83D\uDC89";
        resources[i]="smiled83ddc89";
        
        i++;codes[i]="\uD83D\uDCB0";
        resources[i]="smiled83ddcb0";
        
        i++;codes[i]="\uD83D\uDCB5";
        resources[i]="smiled83ddcb5";
        
        i++;codes[i]="\uD83D\uDCB6";
        resources[i]="smiled83ddcb6";
        
        i++;codes[i]="\uD83D\uDCB8";
        resources[i]="smiled83ddcb8";
   

        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCE5";}
        
        i++;codes[i]="\uD83D\uDCDD";
        resources[i]="smiled83ddcdd";
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCCA";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCC8";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCC9";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCC5";}

        i++;codes[i]="\u2702\uFE0F";

        i++;codes[i]="\uD83D\uDCCC";
        resources[i]="smiled83ddccc";
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCCE";}

        i++;codes[i]="\u2712\uFE0F";
        i++;codes[i]="\u270F\uFE0F";
        
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCD5";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCDA";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCD6";}
        
        i++;codes[i]="\uD83D\uDCDB";

                if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDD2C";}
                if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDCF0";}
                if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFA4";}
                if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFA7";}
                if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFBC";}
                i++;codes[i]="\uD83C\uDFB5";
                
                i++;codes[i]="\uD83C\uDFB6";
                resources[i]="emoji_1f3b6";
                strings[i]="несколько музыкальных нот";


        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFB9";}
        i++;codes[i]="\uD83C\uDFBB";
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFBA";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFB7";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFB8";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83D\uDC7E";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFAE";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFC0";}


        i++;codes[i]="\u26BD";
        if (AndroidLollipopSmiles)       {i++;codes[i]="\uD83C\uDFD0";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFBE";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFB1";}
        i++;codes[i]="\uD83D\uDEB4";
        resources[i]="smiled83ddeb4";
        
        i++;codes[i]="\uD83C\uDFC1";
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFC6";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFBF";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFC2";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFCA";}
        if (KitKatSmiles)       {i++;codes[i]="\uD83C\uDFA3";}
        
        
        i++;codes[i]="\u2615";
        resources[i]="smile2615";
        strings[i]="кружка кофе";
                if (KitKatSmiles)        {i++;codes[i]="\uD83C\uDF75";}
                
                i++;codes[i]="\uD83C\uDF7C";
                resources[i]="smiled83cdf7c";

                i++;codes[i]="\uD83C\uDF7A";
                resources[i]="smile37";

                i++;codes[i]="\uD83C\uDF7B";
                resources[i]="smile38";


                i++;codes[i]="\uD83E\uDD42";
                resources[i]="emoji_d83edd42";
                strings[i]="бокалы шампанского";

                i++;codes[i]="\uD83C\uDF78";
                resources[i]="smiled83cdf78";

                i++;codes[i]="\uD83C\uDF79";
                resources[i]="smiled83cdf79";

                i++;codes[i]="\uD83C\uDF77";
                resources[i]="smiled83cdf77";

                i++;codes[i]="\uD83E\uDD43";
                resources[i]="emoji_d83edd43";
                strings[i]="бокал виски";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF74";}
                
                i++;codes[i]="\uD83C\uDF55";
                
                i++;codes[i]="\uD83C\uDF54";

                i++;codes[i]="\uD83C\uDF5F";

                i++;codes[i]="\uD83C\uDF57";
                resources[i]="smile88";
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF56";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF5D";}

                i++;codes[i]="\uD83C\uDF64";
                
                i++;codes[i]="\uD83C\uDF63";
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF65";}
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF5C";}

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF72";}
                
                i++;codes[i]="\uD83C\uDF61";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF73";}
                
                i++;codes[i]="\uD83C\uDF69";
                resources[i]="smile89";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF6E";}
                
                i++;codes[i]="\uD83C\uDF66";
                resources[i]="smiled83cdf66";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF68";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF67";}

                i++;codes[i]="\uD83C\uDF82";
                resources[i]="smile43";
                strings[i]="праздничный торт";

                i++;codes[i]="\uD83C\uDF70";
                resources[i]="smiled83cdf70";

                i++;codes[i]="\uD83C\uDF6A";
                resources[i]="smiled83cdf6a";

                i++;codes[i]="\uD83C\uDF6B";
                resources[i]="smiled83cdf6b";

                i++;codes[i]="\uD83C\uDF6C";
                resources[i]="smiled83cdf6c";

                i++;codes[i]="\uD83C\uDF6D";
                resources[i]="smile77";

                i++;codes[i]="\uD83C\uDF2F";
                resources[i]="emoji_d83cdf2f";
                strings[i]="шаурма";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF6F";}
                
                i++;codes[i]="\uD83C\uDF4E";
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF4F";}
                
                i++;codes[i]="\uD83C\uDF4A";
                
                i++;codes[i]="\uD83C\uDF4B";
                resources[i]="smile73";
                strings[i]="лимон";
                
                i++;codes[i]="\uD83C\uDF52";
                resources[i]="smile41";
                strings[i]="вишня";
                
                i++;codes[i]="\uD83C\uDF47";
                resources[i]="smiled83cdf47";
                strings[i]="виноград";
                
                i++;codes[i]="\uD83C\uDF49";
                resources[i]="smile81";

                i++;codes[i]="\uD83C\uDF53";
                resources[i]="smile84";

                i++;codes[i]="\uD83C\uDF51";
                resources[i]="smile83";

                i++;codes[i]="\uD83C\uDF4C";
                resources[i]="smile36";
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF50";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF4D";}
                
                i++;codes[i]="\uD83C\uDF46";
                resources[i]="smile80";

                i++;codes[i]="\uD83C\uDF45";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF3D";}
                
                i++;codes[i]="\u26B0";
                resources[i]="emoji_26b0";
                strings[i]="гроб";
        
                // Third group size, again the current index minus the sizes of both earlier
                // groups.
                pages[2]=++i-pages[0]-pages[1];codes[i]="\uD83C\uDFE0";

                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDFE5";}
                i++;codes[i]="\uD83C\uDFE9";
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDFE8";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDC92";}
                if (KitKatSmiles)  {i++;codes[i]="\u26EA";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF06";}
                if (KitKatSmiles)  {i++;codes[i]="\u26FA";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF04";}
                
                i++;codes[i]="\uD83C\uDF05";
                resources[i]="emoji_1f305";
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDF03";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDDFD";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDFA1";}
                if (KitKatSmiles)  {i++;codes[i]="\u26F5";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDEA3";}

                i++;codes[i]="\uD83D\uDE80";

                i++;codes[i]="\u2708";
                resources[i]="smile2708";

                i++;codes[i]="\uD83D\uDE8C";
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDE99";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDE98";}

                i++;codes[i]="\uD83D\uDE97";
                resources[i]="smiled83dde97";

                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDE96";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDE9A";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDE94";}

                i++;codes[i]="\uD83D\uDE91";
                resources[i]="smiled83dde91";

                i++;codes[i]="\uD83D\uDEB2";

                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDE9C";}
                
                i++;codes[i]="\u26A0";
                resources[i]="smile26a0";

                if (KitKatSmiles)  {i++;codes[i]="\u26FD";}
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDFB0";}

                i++;codes[i]="\u2668\uFE0F";

                i++;codes[i]="\uD83D\uDDFF";
                resources[i]="smiled83dddff";
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83C\uDFAD";}

                i++;codes[i]="\uD83D\uDCCD";
                resources[i]="smiled83ddccd";
                
                if (KitKatSmiles)  {i++;codes[i]="\uD83D\uDEA9";}
                
                // Each of these codes is two surrogate pairs, four chars long; on SDK below 21
                // they are left out and the following indices shift.
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDEF\uD83C\uDDF5";}
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDE9\uD83C\uDDEA";}
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDEB\uD83C\uDDF7";}
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDEE\uD83C\uDDF9";}
                
                // Has both a resource and a description, so unlike its neighbours it is drawn as
                // an image and spoken.
                i++;codes[i]="\uD83C\uDDF7\uD83C\uDDFA";
                resources[i]="smiled83cddf7d83cddfa";
                strings[i]="россия";
                
                i++;codes[i]="\uD83C\uDDFA\uD83C\uDDE6";
                resources[i]="emojid83cddfad83cdde6";
                
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDE7\uD83C\uDDFE";}
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDF0\uD83C\uDDFF";}
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDEE\uD83C\uDDF1";}
                if (AndroidLollipopSmiles)  {i++;codes[i]="\uD83C\uDDF9\uD83C\uDDF7";}
                
                
                // Fourth group starts here. These codes begin with an ASCII digit, and since all
                // ten carry a resource every digit ends up in beginnings, so any text containing a
                // digit passes checkIfSmilesExist and gets the full scan.
                pages[3]=++i-pages[0]-pages[1]-pages[2];codes[i]="1\u20E3";
                resources[i]="emoji_0031";
                i++;codes[i]="2\u20E3";
                resources[i]="emoji_0032";
                i++;codes[i]="3\u20E3";
                resources[i]="emoji_0033";
                i++;codes[i]="4\u20E3";
                resources[i]="emoji_0034";
                i++;codes[i]="5\u20E3";
                resources[i]="emoji_0035";
                i++;codes[i]="6\u20E3";
                resources[i]="emoji_0036";
                i++;codes[i]="7\u20E3";
                resources[i]="emoji_0037";
                i++;codes[i]="8\u20E3";
                resources[i]="emoji_0038";
                i++;codes[i]="9\u20E3";
                resources[i]="emoji_0039";
                i++;codes[i]="0\u20E3";
                resources[i]="emoji_0030";


                if (KitKatSmiles)        {i++;codes[i]="\u2B06\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\u2B07\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\u2B05\uFE0F";}
                i++;codes[i]="\u27A1\uFE0F";
                i++;codes[i]="\u2197\uFE0F";
                i++;codes[i]="\u2199\uFE0F"; 
                i++;codes[i]="\u2194\uFE0F";
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD04";}
                i++;codes[i]="\u25C0\uFE0F";
                i++;codes[i]="\u25B6\uFE0F";
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD3D";}
                i++;codes[i]="\u21A9\uFE0F";
                i++;codes[i]="\u21AA\uFE0F";

                if (AndroidLollipopSmiles)        {i++;codes[i]="\u2139\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\u2935\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\u2934\uFE0F";}

                if (KitKatSmiles)        {i++;codes[i]="\uD83C\uDD95";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83C\uDD99";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83C\uDD93";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDEAE";}

                if (AndroidLollipopSmiles)        {i++;codes[i]="\u24C2\uFE0F";}
                if (AndroidLollipopSmiles)        {i++;codes[i]="\u3299\uFE0F";}

                i++;codes[i]="\uD83C\uDD98";
                resources[i]="emoji_1f198"; 
                
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDEAB";}
                i++;codes[i]="\uD83D\uDD1E"; 
                resources[i]="smile167";
                
                
                i++;codes[i]="\u26D4";
                resources[i]="smile26d4";
                
                
                
                i++;codes[i]="\u2733\uFE0F";
                i++;codes[i]="\u2747\uFE0F";
                i++;codes[i]="\u2705";
                resources[i]="emoji_2705";
                i++;codes[i]="\u2734\uFE0F";
                i++;codes[i]="\uD83D\uDC9F";
                resources[i]="smiled83ddc9f";
                if (KitKatSmiles)        {i++;codes[i]="\uD83C\uDD9A";}
                i++;codes[i]="\uD83C\uDD70";
                resources[i]="emoji_1f170"; 
                
                
                i++;codes[i]="\uD83C\uDD71";
                resources[i]="emoji_1f171";
                
                i++;codes[i]="\uD83C\uDD7E";
                
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDCA0";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDCB2";}
                
                i++;codes[i]="\u00A9\uFE0F";
                i++;codes[i]="\u00AE\uFE0F";
                i++;codes[i]="\u2122\uFE0F";

                if (KitKatSmiles)        {i++;codes[i]="\u3030\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD1D";}
 
                i++;codes[i]="\u274C";
                resources[i]="emoji_274c";
                
                i++;codes[i]="\u2B55";
                
                i++;codes[i]="\u2757";
                resources[i]="emoji_2757";
                strings[i]="восклицательный знак";
                
                i++;codes[i]="\u2753";
                resources[i]="emoji_2753";
                strings[i]="вопросительный знак";
                
                
                i++;codes[i]="\u2755";
                if (KitKatSmiles)        {i++;codes[i]="\u2754";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD03";}
                
                i++;codes[i]="\u2716\uFE0F"; 
                i++;codes[i]="\u2795";
                i++;codes[i]="\u2660";
                i++;codes[i]="\u2665";
                resources[i]="emoji_2665";
                i++;codes[i]="\u2663";
                i++;codes[i]="\u2666";
                
                i++;codes[i]="\uD83D\uDCAF";
                resources[i]="emoji_1f4af";
                
                i++;codes[i]="\u2714";
                resources[i]="emoji_2714";
                
                if (KitKatSmiles)        {i++;codes[i]="\u2611\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD18";}
                
                i++;codes[i]="\uD83D\uDD17";
                resources[i]="emoji_1f517";
                
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD33";}
                
                i++;codes[i]="\u25AA\uFE0F";
                if (KitKatSmiles)        {i++;codes[i]="\u25AB\uFE0F";}
                if (KitKatSmiles)        {i++;codes[i]="\u26AB";}
                i++;codes[i]="\u26AA";
                resources[i]="emoji_26aa";
                i++;codes[i]="\uD83D\uDD34";
                resources[i]="emoji_1f534";
                
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD35";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD3B";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD36";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD37";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD38";}
                if (KitKatSmiles)        {i++;codes[i]="\uD83D\uDD39";}
                
                
                // After the last entry ++i equals the total count, so this stores the fifth
                // group's size; no code is written at that index, and the four earlier page counts
                // plus this one add up to the number of filled entries.
                pages[4]=++i-pages[0]-pages[1]-pages[2]-pages[3];

        // Runs after the table is filled so it overwrites the default names set above; it reads
        // the "smiles_vk" preference (false by default) and requires KApplication.current to be
        // non-null when the class is first loaded.
        replaceVkSmiles(PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("smiles_vk", false));
        
        // Collects only the first char of each code, so codes that share a first char, such as all
        // those starting with the same high surrogate, count once.
        final Set<Character> f = new HashSet<Character>(47);
        for (i=0;i<resources.length;i++) {
            // Skips code-only entries so text whose only emoji have no image does not pass the
            // pre-check.
            if (resources[i]==null) continue;
            if (codes[i]==null) continue;
            f.add(codes[i].charAt(0));
        }
        // Copies the set into an array so the hot check in checkIfSmilesExist loops over a plain
        // char array.
        beginnings = new char[f.size()];
        int x=0;
        for (char a : f)
            beginnings[x++]=a;

        // getDimension returns pixels, truncated to int here.
        int text_size = (int) KApplication.current.getResources().getDimension(R.dimen.text_size_small);
        // Smaller text gets a larger ratio: 16 px gives 24, 20 px gives 27 after truncation.
        size = (int) (text_size>18 ? text_size*1.35 : text_size*1.5);
        // Only an enlarging scale is applied, so a scale at or below 1.0 keeps the base size; for
        // example 24 with scale 1.2 becomes 28.
        if(ScaleTextView.scale>1.0f){
        	size = (int) (size * ScaleTextView.scale);
        }
        
        // Lower limits for some device models on Android 10
        max_smiles = 1000;
        // The model checks run only on SDK 29; if several matched, the last matching line would
        // win, though the strings differ enough that at most one applies.
        if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q){
        	String model = Build.MODEL;
        	if(model.startsWith("SM-A505F"))max_smiles = 100;
        	if(model.equals("M2007J20CG"))max_smiles = 100;
        	if(model.equals("SM-A305FN"))max_smiles = 67;
        	if(model.equals("A5_Pro"))max_smiles = 40;
        	if(model.equals("Redmi Note 9 Pro"))max_smiles = 40;
        	if(model.equals("MI 9"))max_smiles = 40;
        }
       
        
        
    }
    
    /**
     * Keyed by resource name, so switching image names via replaceVkSmiles loads different
     * entries; with the default entry size of one, at most 10 bitmaps stay cached and older ones
     * are evicted first.
     */
    static final LruCache cache = new LruCache(10);
   
    
    /**
     * Returns the String itself when no first char matches, so callers must not assume a Spannable
     * comes back; otherwise a new builder with spans is returned.
     */
    public static CharSequence getSmiledText(final Context context, String txt) {
        if(!checkIfSmilesExist(txt)) return txt;
        SpannableStringBuilder builder = new SpannableStringBuilder(txt);
        
        
        // Passes insert as true, but insertSmiles only keeps it when the accessibility and
        // preference conditions also hold.
        insertSmiles(context, txt, builder, true);
        return builder;
    }
    /**
     * Works in place: spans are added to the given builder and that same object is returned, with
     * or without changes.
     */
    public static SpannableStringBuilder getSmiledText(final Context context, SpannableStringBuilder builder) {
        // A snapshot of the text is taken because insertSmiles searches this String while writing
        // spans into the builder.
        String txt=builder.toString();
        if(!checkIfSmilesExist(txt)) return builder;
        insertSmiles(context, txt, builder, true);
        return builder;
    }
    
    /**
     * Cheap pre-check: true as soon as any stored first char appears anywhere in the text, without
     * checking that a full code follows; an empty text returns false.
     */
    private static boolean checkIfSmilesExist(String txt) {
        for (char a : beginnings)
            if (txt.indexOf(a)!=-1) return true;
        return false;
    }
   

    
    /**
     * Scans the table in index order, so every match of entry 0 is spanned before entry 1 is
     * searched; positions found later can therefore lie before earlier ones. txt must equal
     * editable's text on entry, because positions found in txt are used on editable.
     */
    public static void insertSmiles(final Context context, String txt, Editable editable, boolean insert){
        try{
            // First call fixes blind for the life of the process; later changes to accessibility
            // settings are not re-read here.
            if(blind==null)blind=initBlind(context);
	        // Replacement happens only when the caller asks for it, the device is not the model
	        // isRiva checks running SDK 22, touch exploration is on, and the "replace_smiles"
	        // preference is true; since blind is part of this condition, insert true implies blind
	        // true below.
	        insert=insert && !(isRiva() && Build.VERSION.SDK_INT==22) && blind && addSmileDescriptions();
	
	        // Shared across all table entries, so the max_smiles cap applies to the whole text,
	        // not per emoji.
	        int smiles_inserted=0;
	        for (int i=0;i<resources.length;i++) {
	            // Entries without an image are never spanned or replaced, even when their code is
	            // present.
	            if (resources[i]==null) continue;
	            if (codes[i]==null) continue;
	            
	            int ch = 0;
	            while (true) {
	                // Searches from the position just after the previous span, so one occurrence
	                // is never matched twice by the same entry.
	                ch = txt.indexOf(codes[i], ch);
	                if (ch==-1) break;
	                
	                if(codes[i].equals("\uD83E\uDD26")){//face palm (excluding woman)
	                	if(txt.length()>=ch+4){
		                	if(txt.charAt(ch+2)=='\u200D' && txt.charAt(ch+3)=='\u2640') {
		                		ch+=4;
		                		continue;
		                	}
	                	}
	                }
	                if(codes[i].equals("\uD83E\uDD37")){//shrug (excluding man)
	                	if(txt.length()>=ch+4){
		                	if(txt.charAt(ch+2)=='\u200D' && txt.charAt(ch+3)=='\u2642') {
		                		ch+=4;
		                		continue;
		                	}
	                	}
	                }
	                
	                // Breaks only this entry's while loop; every later entry then hits the same
	                // check at its first match, so no further spans are added once the cap is
	                // reached.
	                if (smiles_inserted>=max_smiles) break;
	                smiles_inserted++;
	                
	                // Built for every match, though it is only written into the text when insert
	                // holds.
	                String replace_str=getReplaceString(i);
	                
	                if (insert) {
	                    //здесь мы вставляем в текст вместо смайлика его описание в виде текста - только для незрячих
	                	editable.replace(ch, ch+codes[i].length(), replace_str,  0, blind ? replace_str.length() : codes[i].length());
	                    // Replacement changes the text length, so txt is refreshed to keep the
	                    // next indexOf positions in step with editable.
	                    if (blind) txt=editable.toString();
	                }
	
	                // Bitmaps are shared between spans through the cache; decoding happens only on
	                // a miss.
	                Bitmap bitmap = (Bitmap) cache.get(resources[i]);
	                if (bitmap==null) {
	                    // Loads from the app's assets by resource name plus ".png"; a missing file
	                    // throws and ends the whole call through the catch below, keeping spans
	                    // already set.
	                    InputStream smile = context.getAssets().open(resources[i]+".png");
	                    bitmap = BitmapFactory.decodeStream(smile);
	                    smile.close();
	                    cache.put(resources[i], bitmap);
	                }
	
	                // A fresh drawable per match so each span has its own bounds object over the
	                // shared bitmap.
	                BitmapDrawable bd = new BitmapDrawable(context.getResources(), bitmap);
	                // Square bounds of size by size, independent of the bitmap's own pixel size.
	                bd.setBounds(0,0, size, size);
	
	                ImageSpan span = new ImageSpan(bd);

	                // The span covers the description when it replaced the code, otherwise the
	                // original code; for a two-char code left in place this is 2.
	                int lengthModifier = (!insert || !blind) ? codes[i].length() : replace_str.length();
	                int adj = 0;
	                // Looks at the two chars after the match; when they are the pair D83C then
	                // DFFB, adj becomes 2 so that pair falls under the same span and is not shown
	                // beside the image.
	                if (txt.length()>=ch+lengthModifier+2) {
	                    if (txt.charAt(ch+lengthModifier)==0xD83C) {
	                        if (txt.charAt(ch+lengthModifier+1)==0xDFFB) {
	                            adj = 2;
	                        }
	                    }
	                }
	                // Exclusive on both sides so text typed at either edge does not join the image
	                // span.
	                editable.setSpan(span, ch, ch+lengthModifier+adj, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                // Resumes after the span; for a two-char code followed by that pair, ch moves
	                // forward by 4.
	                ch += lengthModifier+adj;
	            }
	        }
        }
        catch(Throwable ex){
            // Any failure, including an out-of-memory decode, is logged and reported with the text
            // being processed instead of reaching the caller.
            ex.printStackTrace();
            Helper.reportError(ex, txt);
        }
    }

    /**
     * Reads the "replace_smiles" preference from the application context, defaulting to true when
     * unset.
     */
    public static boolean addSmileDescriptions() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getBoolean("replace_smiles", true);
    }

    /**
     * The result is touch exploration state, not the general enabled flag; the enabled flag is
     * only logged.
     */
    public static boolean initBlind(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean enabled = am.isEnabled();
        boolean explorationEnabled=am.isTouchExplorationEnabled();
        Log.i("Kate.SmileHelper", "isAccessibilityEnabled="+enabled);
        return explorationEnabled;
    }
    
    /**
     * With blind true, index 0 gives "смайл смех" and an entry without a description gives just
     * "смайл". With blind false, returns "xxxx". Unboxes blind, so it throws if called before
     * blind is set.
     */
    public static String getReplaceString(int i){
        return blind ? prefix + (strings[i]!=null ? " " + strings[i] : "") : "xxxx";
    }
    

    /**
     * Swaps ten image names between two variants; the false branch writes the same names the
     * static initializer sets, so calling it with false restores the defaults. The indices are all
     * below the first SDK-conditional entry and therefore point at the same emoji on every device.
     */
    public static void replaceVkSmiles(boolean use_vk) {
        if (use_vk) {
            resources[1]="smile02_vk";
            resources[4]="smile148_vk";
            resources[11]="smile05_vk";
            resources[18]="smile09_vk";
            resources[21]="smile12_vk";
            resources[56]="smile10_vk";
            resources[57]="smile156_vk";
            resources[31]="smile15_vk";
            resources[43]="smile22_vk";
            resources[14]="smile23_vk";
        }
        else {
            resources[1]="smile02";
            resources[4]="smile148";
            resources[11]="smile05";
            resources[18]="smile09";
            resources[21]="smile12";
            resources[56]="smile10";
            resources[57]="smile156";
            resources[31]="smile15";
            resources[43]="smile22";
            resources[14]="smile23";
        }
    }
    
    /**
     * Sends only a key-down delete event, with no matching key-up; a null field is skipped and any
     * failure is reported instead of thrown.
     */
    static public void sendBackspace(EditText text){
	    try{
	        if(text!=null) text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	    } catch(Throwable ex){
	        ex.printStackTrace();
	        Helper.reportError(ex);
	    }
    }

    /**
     * Cached result of isRiva so Build.MODEL is read once.
     */
    private static Boolean is_riva = null;
    /**
     * Loads once from "recent_smiles_codes", a semicolon-joined string; an empty or missing value
     * leaves an empty list. Returns the shared list itself, so callers see later changes made by
     * setRecentSmileAndSave.
     */
    public static ArrayList getRecentSmiles(Context context) {
    	
    	
        if (recent_smiles == null) {
            recent_smiles = new ArrayList();
            // If reading fails, the list stays created but empty or partly filled, and later calls
            // return it without retrying the load.
            try {
	            String codes = PreferenceManager.getDefaultSharedPreferences(context).getString("recent_smiles_codes", "");
	            if(Helper.isNotEmpty(codes)){
		            String[] codes_arr = codes.split(";");
		            recent_smiles.addAll(Arrays.asList(codes_arr));
	            }
            }
            catch (Throwable ex) {
    	        ex.printStackTrace();
    	        Helper.reportError(ex);
    	    }
        }
        return recent_smiles;
    }
    
    /**
     * Moves the code to the front: removing it first means a repeated pick is not stored twice.
     * Example: [A, B, C] with B picked becomes [B, A, C], saved as "B;A;C".
     */
    public static void setRecentSmileAndSave(Context context, String code) {
    	try{
	        // Ensures the list is loaded from preferences before it is changed, so saved history
	        // is not overwritten by a fresh empty list.
	        if(recent_smiles == null)getRecentSmiles(context);
	        recent_smiles.remove(code);
	        recent_smiles.add(0, code);
	        // Trims to the 30 most recent codes.
	        if(recent_smiles.size()>30) recent_smiles.subList(30, recent_smiles.size()).clear();
	        
	        String codes = "";
	        for (int i=0; i < recent_smiles.size(); i++) {
	        	codes+=recent_smiles.get(i);
	        	// Adds a separator between entries but not after the last one or after the 30th;
	        	// together with the break below at most 30 codes are written.
	        	if(i<recent_smiles.size()-1 && i<29)codes+=";";
	        	if(i>=29)break;
	        }
	        // apply writes in the background, so the in-memory list is the current value even
	        // before the write completes.
	        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recent_smiles_codes", codes).apply();
    	} catch(Throwable ex){
    	        ex.printStackTrace();
                Helper.reportError(ex);
        }
    }
    

    /**
     * Resolves each recent code in order to the first table index whose code equals it; codes not
     * in the table on this device, such as SDK-conditional ones saved on a newer system, are
     * dropped.
     */
    public static ArrayList getRecentPairs(Context context) {
    	ArrayList pairs=new ArrayList();
    	try{
	    	// Local name shadows the static codes table, which is why the table is reached through
	    	// the class name below.
	    	ArrayList<String> codes = getRecentSmiles(context);
	    	for(String code:codes){
	    		for(int i=0;i<SmileHelper.codes.length;i++){
	    			if(SmileHelper.codes[i]!=null && SmileHelper.codes[i].equals(code)){
	    				ResCodePair pair=new ResCodePair();
	    				pair.code=code;
	    				// Can be null for code-only entries, which have no image.
	    				pair.res=SmileHelper.resources[i];
	    				pairs.add(pair);
	    				break;
	    			}
	    		}
	    	}
    	} catch(Throwable ex){
	        ex.printStackTrace();
	        Helper.reportError(ex);
	    }
    	// On failure, returns the pairs resolved before the error.
    	return pairs;
    }
    
    /**
     * Checks once whether the model name ends with "S500C" and caches the answer; used only
     * together with SDK 22 to turn off text replacement in insertSmiles.
     */
    private static boolean isRiva() {
        if (is_riva==null) {
            String m = Build.MODEL;
            is_riva=m.endsWith("S500C");
        }
        return is_riva;
    }
}
