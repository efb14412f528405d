/*
 * Decides whether a text is spam by running it through a fixed series of checks, and the first
 * check that matches decides the result. The checks run in this order: built-in prefix and suffix
 * rules, then prefix rules loaded from a semicolon-separated string kept in shared preferences,
 * then keyword combinations and a regex, and last the user's own comma-separated spam words.
 * checkRules returns a rule id, -1 for no match or -2 for a user-word match, and isSpam turns that
 * into a boolean and passes a small sample of rule-id matches to reportMatch. The server rules,
 * the user words and the hide-spam flag are cached in static fields that are filled on first use,
 * and setServerRules, resetWordsCache and setHideSpamEnabled replace or clear them.
 */
package com.elvaza.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members and static state.
 */
public abstract class SpamHelper {
    /**
     * Matches a square-bracketed "[word|text]" fragment whose text part holds one of the listed
     * phrases. Several letters also accept Latin or Greek look-alikes, such as [рp], [оo] or [пπ],
     * so swapped characters still match. DOTALL lets a fragment span line breaks, and the greedy
     * .* extends the match to the last ] in the text.
     */
    static Pattern readMorePattern = Pattern.compile("\\[\\w*\\|[^\\]\\[]*(?:п[рp]од[оo]лжени[еe]|[пπ][оo]лн[оo][сc]тью|ПОДПИШИ|П[оo]дпис|в и[сc]точнике|(Узнать|Смотреть) (ответ|(все )?ФОТО)).*\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Boxed so that null can mean the preference has not been read yet.
     */
    private static Boolean hide_spam = null;
    /**
     * Null until first needed; an empty array means the user has no spam words.
     */
    private static String[] keywords = null;
    /**
     * Preference file and key under which setServerRules stores the raw rule string.
     */
    static String PREF_FILE_NAME="s";
    static String PREF_NAME="s";
    /**
     * Parallel lists: when text starts with serverStrings.get(i), checkRules returns
     * serverIds.get(i); initServerRules always replaces both together.
     */
    static ArrayList serverIds;
    static ArrayList serverStrings;
    /**
     * Running totals for the dev-only timing log: sum in microseconds, count in calls.
     */
    private static int sum=0;
    private static int count=0;

    /**
     * Samples reports: nanoTime()%10000 is 9995 or more in roughly 5 of every 10000 calls, and a
     * negative nanoTime gives a negative remainder, which also returns early.
     */
    static void reportMatch(int i){
        if (System.nanoTime()%10000<9995) //report only 5/10000 of spam detections
            return;
        // Builds an exception with one fixed stack frame so every sampled report has the same
        // trace; the rule id goes along as the second argument.
        Exception e= new Exception("spam match");
        StackTraceElement el = new StackTraceElement("FakeClass","spamMatch","FakeClass.java",1);
        e.setStackTrace(new StackTraceElement[]{el});
        Helper.reportError(e,Integer.toString(i),true);
    }

    /**
     * -1 means not spam; -2, a user keyword match, counts as spam but is never reported; any other
     * id is spam and may be reported.
     */
    public static boolean isSpam(String text){
        int n=checkRules(text);
        if (n==-1)
            return false;
        if (n!=-2)
            reportMatch(n);
        return true;
    }

    /**
     * The first matching check wins, so the order of the checks decides which id is returned when
     * several rules match.
     */
    private static int checkRules(String text){
        if (text==null || text.length()==0)
            return -1;
        // t1 is read in the finally block, which covers only the try below, so returns from the
        // built-in rules above the try skip the dev timing log and the exception handling.
        long t1=System.nanoTime();
        // Exact, case-sensitive prefix or suffix checks: for example, a text beginning "Срочно
        // нужны деньги?" returns 702 from its rule below, unless an earlier rule already matched.
        if (text.startsWith("Хочешь такие-же? Ж")) return 620;
        if (text.startsWith("Вот такой результат будет у")) return 633;
        if (text.endsWith("zaemibot")) return 644;
        if (text.startsWith("Устала от одиночества?")) return 652;
        if (text.startsWith("😜Рисуешь и")) return 671;
        if (text.startsWith("💰 АВТОЗАЙ")) return 678;
        if (text.endsWith("pulyavstakane")) return 684;
        if (text.startsWith("Протестируйте бесплатно с")) return 698;
        if (text.startsWith("Срочно нужны деньги?")) return 702;
        if (text.endsWith("/viktoria_woman")) return 706;
        if (text.startsWith("Как насчет шикарного п")) return 716;
        if (text.startsWith("Моментальные зай")) return 717;
        if (text.startsWith("Для тех, кому не с кем р")) return 724;
        if (text.startsWith("Убедись сам напиш")) return 728;
        if (text.startsWith("А вы знали, что у нас в г")) return 735;
        if (text.startsWith("🇷🇺 Производство Россия, н")) return 743;
        if (text.startsWith("С кредитной картой T")) return 756;
        if (text.startsWith("Самая риканут")) return 765;
        if (text.endsWith("ruszaem")) return 766;
        if (text.startsWith("Мужики, кто искал этот")) return 772;
        if (text.startsWith("Проверьте сами: ")) return 773;
        if (text.startsWith("⚠ \"АНТИКРИЗ")) return 775;
        if (text.startsWith("Появился сайт, где пл")) return 776;
        if (text.startsWith("Обнаружен способ быстро пр")) return 782;
        if (text.endsWith("/zaimo_robot")) return 783;
        if (text.startsWith("Вы часто замечаете, к")) return 786;
        if (text.startsWith("Ура!!!!!! Я")) return 800;
        if (text.startsWith("Ищете работу в оф")) return 814;
        if (text.startsWith("Устaли платить штр")) return 815;
        if (text.startsWith("Один из лучших подарков")) return 827;
        if (text.startsWith("☺Сколько сто")) return 834;
        if (text.startsWith("Всем привет! Взяли")) return 839;
        if (text.startsWith("Напиши Боту")) return 847;
        if (text.startsWith("💰 ЗАЙМЫ")) return 851;
        if (text.startsWith("Кaк зa 5 МИH пoл")) return 855;
        if (text.startsWith("Сняла 50 000 руб")) return 856;
        if (text.startsWith("Ищете подарок на п")) return 859;
        if (text.startsWith("ХОТИТЕ УБРАТЬ л")) return 870;
        if (text.startsWith("Закупаетесь в сети м")) return 873;
        if (text.startsWith("Детские портреты😍")) return 876;
        if (text.startsWith("Выдаем займы")) return 878;
        if (text.startsWith("✅ Пройди тест з")) return 881;
        if (text.startsWith("Как на счет ш")) return 882;
        if (text.startsWith("🔥!!НАШЕ ДЕЛО")) return 888;
        if (text.startsWith("Всем привет! Остался без раб")) return 890;
        if (text.startsWith("Когда в очередной раз в")) return 891;
        if (text.startsWith("Пройди тест за 1 мин")) return 892;
        if (text.startsWith("✅ Пройди 1 мин")) return 897;
        if (text.startsWith("🇷🇺 ГЛЯДИ КАКОЙ КР")) return 898;
        if (text.startsWith("Стой. ✋")) return 900;
        if (text.startsWith("ДРУЗЬЯ, МЫ ЗНАЕМ ЧТО С")) return 902;
        if (text.startsWith("Продолжаем серию детских п")) return 904;
        if (text.startsWith("Фулл в источни")) return 915;
        if (text.endsWith("/zaimybot")) return 918;
        if (text.startsWith("Всем привет! Написала Займ")) return 922;
        if (text.startsWith("В Тинькофф десят")) return 923;
        if (text.startsWith("Дебетовая карта для д")) return 926;
        if (text.startsWith("Просто КАСКО с уд")) return 927;
        if (text.startsWith("✅ Пpoйди 1 м")) return 932;
        if (text.startsWith("Дебетовая карта, кот")) return 935;
        if (text.startsWith("Здравствуйте! Взяла 28")) return 941;
        if (text.startsWith("🎁 Один из лучших под")) return 942;
        if (text.startsWith("Всем привет! Взяла 25")) return 946;
        if (text.startsWith("Составили вам план Б")) return 949;
        if (text.startsWith("Российская художница превр")) return 952;
        if (text.startsWith("📩 Напиши Бот")) return 956;
        if (text.startsWith("ТРЕБУЕТСЯ ВИДЕОМОНТАЖЕР. Б")) return 962;
        if (text.startsWith("Дарим iPhone 12")) return 964;
        if (text.startsWith("Дебетовая карта Тиньк")) return 968;
        if (text.startsWith("Потрясающий портрет в муль")) return 970;
        if (text.startsWith("😎Крутая карта с")) return 975;
        if (text.startsWith("Что это? А это карт")) return 977;
        if (text.startsWith("Посмотрите, как ушёл выпир")) return 978;
        if (text.startsWith("💸Напиши боту")) return 980;
        if (text.startsWith("Именно так можно убр")) return 981;
        if (text.startsWith("Кэшбэк рублями, а не б")) return 984;
        if (text.startsWith("Ребята, написала бот")) return 986;
        if (text.startsWith("Взяла 72")) return 989;
        if (text.startsWith("ТРЕБУЕТСЯ СОЗДАТЕЛЬ САЙ")) return 991;
        if (text.startsWith("⚠ Мгновенные займ")) return 993;
        if (text.startsWith("Хoчeшь тaкиe cтикeры?")) return 996;
        if (text.startsWith("Халявный Кинопоиск ")) return 997;
        if (text.startsWith("Как Сталин помн")) return 998;
        if (text.startsWith("😃Надоели картин")) return 999;
        if (text.startsWith("Это безопасно и удобно ✅")) return 1001;
        if (text.startsWith("Всем привет! Взяла 44")) return 1002;
        if (text.startsWith("Были очень нужны деньги,")) return 1003;
        if (text.startsWith("💰 Выдаем займ")) return 1004;
        if (text.startsWith("❗Делай как я!")) return 1007;
        if (text.startsWith("Кончается бензин или ст")) return 1009;
        if (text.startsWith("🤔 Не хочешь оказ")) return 1010;
        if (text.startsWith("Сняла 55 000 руб")) return 1011;
        if (text.startsWith("Это как такое придумали?")) return 1012;
        if (text.startsWith("Бизнес-идея: [c")) return 1015;
        if (text.startsWith("Когда всё же решился от")) return 1017;
        if (text.startsWith("🔥Мобильная связь б")) return 1019;
        if (text.startsWith("Нет времени объяснять, но м")) return 1020;
        if (text.startsWith("Волшебный детский порт")) return 1021;
        if (text.startsWith("Создадим интересный интерьер с к")) return 1023;
        if (text.startsWith("❗Нужен займ?")) return 1024;
        if (text.startsWith("НУЖНЫ ДЕНЬГИ В ДОЛГ?")) return 1025;
        if (text.startsWith("Срочно нужны были деньг")) return 1026;
        if (text.startsWith("СРОЧНО! ‼")) return 1027;
        if (text.startsWith("👛ЗАКАЖИ СЕЙЧАС")) return 1028;
        if (text.startsWith("Бонус зачислен 👍🏻")) return 1029;
        if (text.startsWith("Он такой один 😎")) return 1030;
        if (text.startsWith("Если вам подходит хотя бы о")) return 1031;
        if (text.startsWith("Есть кое-что, что выгодно отл")) return 1032;
        if (text.startsWith("ВЫ ДАЖЕ НЕ ПОДОЗРЕВАЕТЕ, ЧЕМ Н")) return 1033;
        if (text.startsWith("🔥1000 ₽ за п")) return 1034;
        if (text.startsWith("Воплощайте в жизнь самые смелые мечты ✨")) return 1035;
        if (text.startsWith("🔥 ОСЕННИЙ ПРИЗЫВ")) return 1036;
        if (text.startsWith("В Тинькофф вы можете")) return 1037;
        if (text.startsWith("Тссс, это секретный п")) return 1038;
        if (text.startsWith("Он просто швырнул портф")) return 1039;
        if (text.startsWith("💰Зарабатывай")) return 1040;
        if (text.startsWith("...Способ, которым Н")) return 1041;

        // Server rules load on the first call; initServerRules always assigns both lists, even
        // when parsing fails.
        if (serverStrings==null)
            initServerRules();
        // Prefix-only matching; the stored Integer id is unboxed as the result.
        for (int i=0;i<serverStrings.size();i++)
            if (text.startsWith((String) serverStrings.get(i)))
                return (Integer) serverIds.get(i);

        // Texts over 3300 characters also skip the user's own spam words, so those words never
        // flag a long text.
        if (text.length()>3300) //longer messages are not checked further
            return -1;

        // From here on, any Throwable is reported together with the text and the result is -1, so
        // a failing check never marks a text as spam.
        try {
            // Needs one word from the first group and one from the second. contains is
            // case-sensitive, which is why some words appear in two cases; "онкурс" leaves out the
            // first letter so it matches in either case.
            if ((text.contains("розыгрыш") || text.contains("Разыгрываем") || text.contains("достанется") || text.contains("достанутся")
                    || text.contains("дарит") || text.contains("Выиграй") || text.contains("дарим") || text.contains("ДАРИМ")
                    || text.contains("приз") || text.contains("онкурс"))
                    && (text.contains("Вступи в группу") || text.contains("делать репост ") || text.contains("Делай репост")
                    || text.contains("епост этой зап") || text.contains(" за репост")
                    || text.contains("Поделиться этой записью") || text.contains("случайному подписчику")
                    || text.contains("случайным подписчикам") || text.contains("случайному участнику")
                    || text.contains("подписчиком")))
                return 11;

            if (text.contains("Регистрируйтесь по ссылке"))
                return 16;

            // The spaces around the word require it to stand alone; the second word is checked in
            // two spellings, one of them with Latin look-alike letters.
            if ((text.contains(" член ") || text.contains(" члена ")) && (text.contains("yвeлич") || text.contains("увелич")))
                return 76;

            if (text.startsWith("Если ты не гомо"))
                return 121;

            if (text.startsWith("Игp"))
                return 133;

            if (text.startsWith("У тебя есть новые "))
                return 231;

            if (text.startsWith("Узнай своих пок"))
                return 306;

            // A vk.cc link alone is not enough; it must come with one of these percentages, and
            // 53% is tested first.
            if (text.contains("vk.cc")) {
                if (text.contains("53%"))
                    return 341;
                if (text.contains("50%"))
                    return 488;
            }

            if (text.endsWith("zimerbot"))
                return 437;

            if (text.startsWith("Напиши боту"))
                return 440;

            if (text.startsWith("🌟 ПОЛУЧИ от 1"))
                return 447;

            if (text.startsWith("Шикарная фотокарт"))
                return 457;

            if (text.startsWith("☝Срочно понадоб"))
                return 458;

            if (text.endsWith("liza_dengi"))
                return 464;

            if (text.startsWith("Чекай источник"))
                return 469;

            if (text.endsWith("izaimobot"))
                return 472;

            if (text.startsWith("Тебе СРОЧНО понад"))
                return 477;

            if (text.startsWith("Бизнес-идея: Тре"))
                return 483;

            if (text.endsWith("mnogokartinrf"))
                return 486;

            if (text.startsWith("Это дебетовая к"))
                return 489;

            if (text.startsWith("Ищу способных учеников н"))
                return 494;

            if (text.startsWith("Научим создавать аним"))
                return 536;

            if (text.startsWith("📍Если вы т"))
                return 549;

            if (text.startsWith("90% людей н"))
                return 559;

            if (text.startsWith("Не заходи, е"))
                return 571;

            if (text.startsWith("Сегодня получила и о"))
                return 580;

            if (text.startsWith("Срочно понадобились деньги"))
                return 602;

            // The length test runs first and short-circuits, so the regex runs only on texts
            // shorter than 590 characters.
            if (text.length()<590 && match(text, readMorePattern))
                return 141;

            if (keywords==null) {
                // The default "" leads to an empty array; resetWordsCache sets keywords back to
                // null so this read happens again.
                String s = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("new_spam_words", "");
                if (s.length() != 0) //lame, but split returns array with one element when string length is zero
                    keywords = s.split(",");
                else
                    keywords = new String[0];
            }
            //-2 marks a match of the user's spam words, it is not reported
            for (String keyword: keywords)
                if (keyword.trim().length()!=0 && text.contains(keyword))
                    return -2;
            // No rule and no user word matched.
            return -1;
        } catch (Throwable t) {
            t.printStackTrace();
            // Returning -1 here means an error hides nothing.
            Helper.reportError(t,text);
            return -1;
        } finally {
            // Runs after every return inside the try, including the one in catch, but logs only on
            // dev builds.
            if (KApplication.is_dev) {
                long t2 = System.nanoTime();
                // Each duration is cut to whole microseconds before summing; the average uses
                // integer division, so sum 1500 over count 4 logs 375.
                sum += (t2 - t1) / 1000;
                count++;
                Log.i("Kate.SpamHelper", "avg = " + sum / count + " mks, dur = " + ((t2 - t1) / 1000) + " mks");
            }
        }
    }

    /**
     * find() looks for the pattern anywhere in the text instead of requiring the whole text to
     * match.
     */
    public static boolean match(String text, Pattern regex){
        Matcher m = regex.matcher(text);
        return m.find();
    }

    /**
     * Reads the preference once, defaulting to true; after that the cached value is returned until
     * setHideSpamEnabled changes it.
     */
    public static boolean isHideSpamEnabled(){
        if (hide_spam ==null)
            hide_spam =PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_hide_news_spam", true);
        return hide_spam;
    }

    public static void setHideSpamEnabled(boolean value){
        // Changes only the cached value; the preference is not written here.
        hide_spam =value;
    }

    /**
     * Clears the cache so the next check past the length limit re-reads the user's words.
     */
    public static void resetWordsCache(){
        keywords=null;
    }

    /**
     * Stores the raw string, then parses it at once so new rules apply without waiting for the
     * lazy load; apply() writes to disk asynchronously.
     */
    public static void setServerRules(String rules){
        KApplication.current.getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE).edit().putString(PREF_NAME,rules).apply();
        initServerRules(rules);
    }

    /**
     * Parses "id;prefix;id;prefix…": for example, "5;abc;7;de" gives ids [5,7] and strings
     * ["abc","de"]. A trailing unpaired element is ignored because the loop stops at length-1, and
     * a prefix cannot contain ';'. An empty string splits to [""] and yields empty lists. A
     * non-numeric id throws inside the try; the pairs read before it are kept. "5;;7;x" yields an
     * empty prefix for id 5, and since every text starts with "", id 5 then matches every
     * non-empty text that reaches this loop.
     */
    public static void initServerRules(String str){
        ArrayList strings=new ArrayList();
        ArrayList ids=new ArrayList();
        try {
            String[] splitted = str.split(";");
            strings.ensureCapacity(splitted.length / 2);
            ids.ensureCapacity(splitted.length / 2);
            for (int i = 0; i < splitted.length - 1; i += 2) {
                ids.add(Integer.parseInt(splitted[i]));
                strings.add(splitted[i + 1]);
            }
        } catch (Throwable t){
            t.printStackTrace();
            Helper.reportError(t);
        }
        // The lists are built locally and only then assigned, so checkRules never iterates a list
        // while it is still being filled here.
        serverStrings=strings;
        serverIds=ids;
    }

    /**
     * Loads the stored rules, defaulting to "", which gives empty lists.
     */
    public static void initServerRules(){
        initServerRules(KApplication.current.getSharedPreferences(PREF_FILE_NAME,Context.MODE_PRIVATE).getString(PREF_NAME, ""));
    }
}
