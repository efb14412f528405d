/*
 * Sorts a free-text user message, mostly in Russian, into an AnswerType and turns that type into a
 * fixed reply. parse runs a series of case-insensitive regex groups in a fixed order and returns
 * the type of the first group found anywhere in the text, or UNKNOWN when none matches or matching
 * fails. getAnswer maps a type to its reply text, using an empty string when a type has no reply.
 * The two static methods share no state, so getAnswer(parse(text)) gives either a canned reply or
 * an empty string.
 */
package com.elvaza.utils;

import com.elvaza.kate.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class AnswerParser {

    /**
     * Groups are tried in a fixed order, and the first group with a match anywhere in text wins,
     * so reordering them changes results. For example, "забыла пароль от скрытых диалогов" would
     * also match the FORGOT_PASSWORD group, so HIDDEN_DIALOGS_PIN is tried first.
     * Returns UNKNOWN when nothing matches.
     */
    public static AnswerType parse(String text) {
        // Catching Throwable also covers a null text: pattern.matcher(null) throws
        // NullPointerException, which is caught below, so parse returns UNKNOWN instead of
        // failing.
        try {
            // All patterns are recompiled on each call. CASE_INSENSITIVE with UNICODE_CASE also
            // folds Cyrillic letters, so each literal matches in any case. For example,
            // "Не могу востоновить акаунт" also matches an all-lowercase message.
            Pattern pattern = Pattern.compile("(не помню |забылa? |восстановить )?" +
                            "(пароль|пин\\-? ?код) (от |для )?скрытых (диалогов|сообщений)|" +
                            "забыл Пин|" +
                            "Забыла пин код, чтобы открыть скрытые сообщения" +
                            "|поставил пароль на сообщения и забыл",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // find() searches for the phrase anywhere in the text rather than requiring the whole
            // message to match, so a matching phrase inside a longer complaint is enough.
            Matcher matcherHDF = pattern.matcher(text);
            if (matcherHDF.find()) {
                return AnswerType.HIDDEN_DIALOGS_PIN;
            }

            // Stems stand in for whole words: "п[ао]рол" also matches "пароля", and "логи" also
            // matches "логин". Example: "забыла старый пароль" matches "забыла", the optional "
            // старый", a space, then "парол".
            pattern = Pattern.compile("(заб[ыуи]л[аи]?|" +
                    "не (знаю|помню|могу вспомнить)|" +
                    "как узнать|" +
                    "восстановить|" +
                    "поменять)( свой)?( старый)? (п[ао]рол|доступ к странице|логи)|" +
                    "Не могу востоновить акаунт", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

            Matcher matcherFH = pattern.matcher(text);
            if (matcherFH.find()) {
                return AnswerType.FORGOT_PASSWORD;
            }

            // Because FORGOT_PASSWORD is tried earlier, "забыл пароль, не могу войти" resolves to
            // FORGOT_PASSWORD. The first alternative also accepts a bare "не войти" or "не никак
            // зайти", since both middle groups are optional.
            pattern = Pattern.compile("не( могу| можу)?( никак)? (войти|зайти)|" +
                    "неверный лог|" +
                    "не можу у в\u0456йти", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherLG = pattern.matcher(text);
            if (matcherLG.find()) {
                return AnswerType.CANT_LOGIN;
            }

            // Each verb phrase may be followed by optional modifiers and must then reach the stem
            // "уведомл" or "оповещени". Example: "не приходят уведомления" matches "НЕ
            // ПРИХОД[Яи]Т" regardless of case, skips every optional group, then matches a space
            // and "уведомл".
            pattern = Pattern.compile("(Перестали показывать|" +
                    "Не работают|" +
                    "НЕ ПРИХОД[Яи]Т|" +
                    "перестал[ио] приходить|" +
                            "перестали загружаться|" +
                    "нет)( звук)?( пуш)?( все)? (push-)?" +
                    "(уведомл|оповещени)|" +
                    "приложение не оповещает|" +
                    "Уведомления не приходят|" +
                    "Как починить уведомления", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherN = pattern.matcher(text);
            if (matcherN.find()) {
                return AnswerType.NOTIFICATIONS;
            }

            // This group is tried before BROKEN and REPORT_PAGE, so "заблокировали страницу, её
            // взломали" resolves to BLOCKED.
            pattern = Pattern.compile("разблокировать( мо[юй])? (страницу|аккаунт)|" +
                            "меня (заморозили|заблокировали)|" +
                            "(заблокировали|заморозили|заморозила) страницу|" +
                            "вдруг заблокировали|" +
                            "страницу (заблокировали|заморозили)|" +
                            "заблокировалась моя страница|" +
                            "когда мою страницу разморозят|" +
                            "как мне разморозить", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherB = pattern.matcher(text);
            if (matcherB.find()) {
                return AnswerType.BLOCKED;
            }

            // The bare stem "взломал" also matches "взломали" and "взломала". Any message that
            // reaches this group and contains either stem anywhere becomes BROKEN.
            pattern = Pattern.compile("взломана|взломал", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherBroken = pattern.matcher(text);
            if (matcherBroken.find()) {
                return AnswerType.BROKEN;
            }

            // The spelling classes accept common typos: "воо?сс?т[ао]новит[ье]" matches both
            // "востановить" and "восстановите". Example: "восстановите пожалуйста удалённые
            // сообщения" matches the verb, " пожалуйста", " удалённые" and then " сообщения".
            pattern = Pattern.compile("уд[ао]лила? переписку|" +
                            "восстановление беседы|" +
                            "(воо?сс?т[ао]новит[ье]|верните)( пожалуйста)?( удал[ёе]нн(ую|ые))?( мою)?( все)?( смс)? (переписку|сообщения|диалог)|" +
                            "удалённый диалог|" +
                            "удалила? (важный )?диалог",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherMR = pattern.matcher(text);
            if (matcherMR.find()) {
                return AnswerType.MESSAGE_REMOVED;
            }

            // "(с|из|по)мен[ия]ть" covers "сменить", "изменить" and "поменять". Example: "не дают
            // сменить фамилию" matches "не дают", a space, "сменить", a space, then "фамилию".
            pattern = Pattern.compile("неправильно написала( своё)? (фамилию|имя)|" +
                            "поменяться имя|" +
                            "(не ?могу|нельзя|не дают|хочу|хотела|не разрешают) (с|из|по)мен[ия]ть( своё)?" +
                            " (фамилию|имя)|" +
                            "исправил фамилия|" +
                            "не могу сменить своё Имя|" +
                            "заявка( на смену (фамилии|имени))? отклонена|" +
                            "Не могу псевдоним сменить|" +
                            "поменяйте имя|" +
                            "причина отказа смены фамилии|" +
                            "Почему не меняет имя|" +
                            "Как изменить имя",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherCN = pattern.matcher(text);
            if (matcherCN.find()) {
                return AnswerType.CHANGE_NAME;
            }

            // This group runs before REPORT_PAGE, so "удалите мою страницу" resolves to
            // REMOVE_ACCOUNT. "у[дл]алите" also accepts one letter typed in place of the other.
            pattern = Pattern.compile("удалить страницу|" +
                            "удалить свой аккаунт|" +
                            "заморозить мою старую страницу|" +
                            "удалить старую страницу|" +
                            "у[дл]алите( пожалуйста)? мо[йю] (страницу|старый аккаунт)",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherRA = pattern.matcher(text);
            if (matcherRA.find()) {
                return AnswerType.REMOVE_ACCOUNT;
            }

            // The determiner group and the space before it are both optional. So "удалите фейк"
            // matches: after "удалите", the optional space matches nothing, the determiner is
            // absent, and the required space comes before "фейк".
            pattern = Pattern.compile("(удалит[ье]|заблокир(овать|уйте))( пожалуйста)?( вот)? ?(эту|этого|мою старую|этой)" +
                            "? (страничку|человека|страницу|фейк|фото)|" +
                            "таки группы нужно удалять|" +
                            "человек распространяет рассылку",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherRP = pattern.matcher(text);
            if (matcherRP.find()) {
                return AnswerType.REPORT_PAGE;
            }

            // Between the verb and the phrase, only an optional space, an optional comma and
            // another optional space are allowed. So both "не вижу онлайн друзей" and
            // "не вижу, онлайн друзей" match.
            pattern = Pattern.compile("не " +
                            "(показывает|видно|отображается|вижу|виден|могу видеть) ?,? ?" +
                            "(кто во скоко сидел|друзей онлайн|онлайн друзей|последнее время прибывания|кто когда был онлайн|время появления в сети|последнюю дату|никого онлайн|друзей которые находятся в сети|статус в сети|когда человек был в сети)" +
                            "|друзья и подписчики \"не в сети\"",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            // The last alternative needs literal double quotes around не в сети in the message;
            // without them, only the verb-and-phrase alternatives can match.
            Matcher matcherOL = pattern.matcher(text);
            if (matcherOL.find()) {
                return AnswerType.NEW_OFFLINE;
            }

            // This group is tried last, so it decides only messages that no earlier group matched.
            // Example: "забыла пароль, потеряла номер телефона" resolves to FORGOT_PASSWORD.
            pattern = Pattern.compile("(сменила?|поменять|потеряла?) номер телефона|" +
                            "привязать страницу к новому номеру|" +
                            "изменить на новый номер телефона",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher matcherPhone = pattern.matcher(text);
            if (matcherPhone.find()) {
                return AnswerType.CHANGE_PHONE;
            }
        } catch (Throwable e) {
            // Any failure, such as a null text or a pattern that cannot compile, is printed and
            // passed to Helper.reportError. Execution then falls through to the UNKNOWN return, so
            // the error does not reach the caller.
            e.printStackTrace();
            Helper.reportError(e);
        }
        // Reached both when no group matches and after a caught exception, so callers cannot tell
        // the two cases apart from the result.
        return AnswerType.UNKNOWN;
    }

    /**
     * Switching on a null type throws NullPointerException, because an enum switch needs a value
     * to select a case.
     */
    public static String getAnswer(AnswerType type) {
        switch (type) {
            // The two cases fall through to one reply about restoring access, so FORGOT_PASSWORD
            // and BROKEN return the same text.
            case FORGOT_PASSWORD:
            case BROKEN:
                return "Восстановить доступ можно только здесь https://helpdesk.example/restore."+
                        " Эту ссылку нужно открывать в браузере. Писать это разработчикам Kate нет смысла, " +
                        "у нас ведь нет доступа к чужим страницам.";
            case CANT_LOGIN:
                return "Если не можете войти можете нажать \"Не могу войти\". " +
                        "Там есть резервный вариант авторизации и множество рекомендаций что можно попробовать сделать в такой ситуации.";
            case NOTIFICATIONS:
                return "Вот наши рекомендации https://helpdesk.example/pages?oid=-26062647&p=push. Для начала нужно очень внимательно проверить по каждому пункту.";
            case BLOCKED:
                return "Вам нужно зайти на сайт helpdesk.example чтобы узнать причину и срок блокировки." +
                        " Писать это разработчикам Kate нет смысла, у нас ведь нет доступа к чужим страницам.";
            case MESSAGE_REMOVED:
                return "Не знаю возможно ли это. C таким вопросом нужно обращаться только в техподдержку ВКонтакте " +
                        "helpdesk.example/support. Эту ссылку нужно открывать в браузере." +
                        " Писать это разработчикам Kate нет смысла, у нас ведь нет доступа к чужим страницам.";
            case CHANGE_NAME:
                return "Если администрация ВКонтакте отменяет вашу заявку на смену имени, то с таким вопросом нужно обращаться только в техподдержку ВКонтакте helpdesk.example/support." +
                        " Писать это разработчикам Kate нет смысла, у нас ведь нет доступа к чужим страницам.";
            case REMOVE_ACCOUNT:
                return "Удалить свою страницу можно только на сайте helpdesk.example. Если у вас нет к ней доступа," +
                        " то его придётся сначала восстановить по ссылке https://helpdesk.example/restore."+
                        " Писать это разработчикам Kate нет смысла, у нас ведь нет доступа к чужим страницам.";
            case HIDDEN_DIALOGS_PIN:
                return "Если вы забыли пароль от скрытых диалогов, то придётся удалить приложение и установить снова. Тогда пароль сбросится.";
            case REPORT_PAGE:
                return "C таким вопросом нужно обращаться в техподдержку ВКонтакте helpdesk.example/support. " +
                        "Писать это разработчикам Kate нет смысла, у нас ведь нет доступа к чужим страницам.";
            case NEW_OFFLINE:
                return "Возможно у вас не показывает онлайн друзей потому что вы сами выбрали такой режим оффлайн, в котором всё скрыто. " +
                        "Такой режим есть в приложении VK.IM и возможно в в других неофициальных ВК-приложениях.";
            case CHANGE_PHONE:
                return "Привязать страницу к новому номеру телефона можно только на сайте helpdesk.example. В приложении такой возможности нет." +
                        " Писать это разработчикам Kate нет смысла, у нас ведь нет доступа к чужим страницам.";
            // UNKNOWN, and any constant without its own case, returns an empty string rather than
            // null, so callers can test the reply with isEmpty().
            default:
                return "";

        }
    }
}
