/*
 * Wraps each remote API call made for one signed-in account in a Command and runs it through
 * execute. execute calls the command's run() on the calling thread and then routes the outcome:
 * the stored res goes to reportSuccess, while a KException is retried, answered with a captcha
 * dialog, a token refresh or a notification, or passed to reportError. Every public request method
 * has the same shape: an anonymous Command captures the final arguments, its run() assigns the
 * matching Api result to res, and execute is called once. The Api instance and the Account share
 * an access token, and setAccessToken keeps the two equal. A token refresh first asks Google Play
 * services for a Firebase instance-id token and may show Play services dialogs on the UI thread of
 * an activity that is still alive.
 */
package com.elvaza.kate.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.KateConstants;
import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.GroupSettings;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.PhotoTag;
import com.elvaza.kate.notifications.DeactivatedNotification;
import com.elvaza.kate.notifications.LoginNotification;
import com.elvaza.kate.notifications.ValidationNotification;
import com.elvaza.utils.TokenHider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import su.ynd.kate81.R;

public class Session {

    static String device_info;
    /**
     * Built in the constructor from the account's token. Every request method calls through it,
     * and setAccessToken changes its token, so replacing this field from outside would break the
     * link between the two token copies.
     */
    public Api api;
    /**
     * Passed to every Api call alongside the Command. Its access_token must match the one held by
     * api, which is why token changes go through setAccessToken and never through a direct field
     * write.
     */
    public Account account;

    /**
     * The Context argument is not stored. The Api is built once here from the account's current
     * token, so a later direct write to account.access_token would not reach api; use
     * setAccessToken for that.
     */
    public Session(Context activity, Account account) {
        this.account = account;
        api = new Api(account.access_token, KateConstants.API_ID);
    }

    /**
     * Returns the account's mid. getInstanceIdToken also reads this value to build a separate
     * Firebase token scope for each account.
     */
    public String getMid() {
        return account.mid;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Writes the token to the account and to the api in one step, so later requests send the same
     * token the account holds. validateToken calls KApplication.accountManager.saveAccounts right
     * after this call.
     */
    public void setAccessToken(String access_token) {
        account.access_token = access_token;
        api.setAccessToken(access_token);
    }

    /**
     * Runs command.run() synchronously and dispatches the result. Each call, including every retry
     * made from here or from the captcha listener, adds one to command.recursion_count, so the
     * same Command object carries its attempt number, res and captcha fields across retries.
     * reportSuccess is reached only when run() returns without throwing. Every catch branch ends
     * with return, so a frame whose inner retry has already reported never reports success a
     * second time.
     */
    final void execute(Command command) {
        try {
            // The count is raised before run(), so the first attempt sees 1. The code-25 branch
            // and showPlayServicesAlert both treat a value of 1 as the first attempt.
            command.recursion_count = command.recursion_count + 1;
            command.run();
        } catch (KException ex) {
            ex.printStackTrace();
            // The retry cap is checked before the error code. A KException thrown on attempt 10 or
            // later is reported whatever its code is. Example: if code 6 comes back every time,
            // attempts 1 to 9 each sleep one second and retry, and attempt 10 ends in reportError,
            // about nine seconds after the first call.
            if (command.recursion_count >= 10) {
                Helper.reportError(ex,"Session recursion limit reached");
                command.reportError(ex);
                return;
            }
            //too many requests per second
            if (ex.error_code == 6) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the pause short and is printed; the retry on the next
                    // line still runs.
                    e.printStackTrace();
                }
                // Retries the same Command recursively, and the inner call reports the outcome.
                // The return after this if-chain stops this frame from reporting as well.
                execute(command);
            }
            //captcha required
            else if (ex.error_code == 14) {
                // A Command with show_captcha set to false gets the captcha error as a plain
                // failure and no dialog. editMessage and audioFollowPlaylist below both make that
                // choice.
                if (command.show_captcha)
                    ShowDialogForCaptcha(command, ex.captcha_img, ex.captcha_sid);
                else
                    command.reportError(ex);
            } else if (ex.error_code == 3
                || ex.error_code == 4
                || ex.error_code == 5) {
                // Codes 3, 4 and 5 are counted in invalid_token_counter and always reported to the
                // command. Only codes 3 and 4 are also sent to Helper.reportError, with the access
                // token masked in the url by TokenHider.
                invalid_token_counter++;
                command.reportError(ex);
                if (ex.error_code!=5)
                    Helper.reportError(ex,"code="+ex.error_code+" url="+TokenHider.hideAccessToken(ex.url));
                // The counter is shared by every command of this Session. The first such error
                // makes it 1 and shows nothing. The second makes it 2 and shows LoginNotification.
                // Every later one shows it again, because nothing here resets the counter.
                if (invalid_token_counter>1)
                    LoginNotification.display(KApplication.current);
                // A message that contains the text "user is deactivated" also shows
                // DeactivatedNotification. The null check stops an exception without a message
                // from throwing at this point.
                if (ex.getMessage() != null && ex.getMessage().contains("user is deactivated"))
                    DeactivatedNotification.display(KApplication.current);
            } else if (ex.error_code == 25) {
                //try to refresh the token and repeat the first attempt
                validateToken(command.activity, command.recursion_count);
                // Only the first attempt is repeated after the refresh. A code 25 on any later
                // attempt is reported, so token refreshes cannot chain. validateToken's boolean
                // result is not consulted, so the first-attempt retry runs whether or not a new
                // token was saved.
                if (command.recursion_count == 1)
                    execute(command);
                else
                    command.reportError(ex);
            } else if (ex.error_code == 17) {
                // The failure is reported first, and then ValidationNotification is shown with the
                // exception's redirect_uri. No retry follows.
                command.reportError(ex);
                ValidationNotification.display(ex.redirect_uri);
            } else {
                //expected errors are not reported
                if (ex.error_code != 7
                        && ex.error_code != 170
                        && ex.error_code != 200
                        && ex.error_code != 212
                        && ex.error_code != 210
                        && ex.error_code != 180
                        && ex.error_code != 15
                        && ex.error_code != 30
                        && ex.error_code != 214
                        && ex.error_code != 260
                        && ex.error_code != 9
                        && ex.error_code != 201
                        && ex.error_code != 213
                        && ex.error_code != 902) {
                    // The codes listed in the condition above still reach reportError below but
                    // are not sent to Helper.reportError. Any other code is sent there with the
                    // access token masked in the url.
                    Helper.reportError(ex,"code="+ex.error_code+" url="+TokenHider.hideAccessToken(ex.url));
                }

                // Every code that reaches this branch fails the command at once, without a retry.
                command.reportError(ex);
            }
            return;
        } catch (Throwable ex) {
            // Any failure other than a KException, including runtime exceptions and Errors thrown
            // by run(), fails the command immediately. Nothing in this branch retries.
            ex.printStackTrace();
            command.reportError(ex);
            // Helper.isNoiseException decides which throwables are sent to Helper.reportError. The
            // command itself is told about every one of them.
            if (!Helper.isNoiseException(ex))
                Helper.reportError(ex);
            // After an OutOfMemoryError the image loader's memory cache is cleared. By then the
            // command has already been told about the failure.
            if (ex instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
            return;
        }
        // This is the only place in execute that reads res, and it runs only when run() returned
        // normally. checkFakeProfile also reads res directly after execute returns.
        command.reportSuccess(command.res);
    }

    /**
     * Counts code 3, 4 and 5 errors for this Session; execute reads it to decide whether to show
     * LoginNotification. No method in this class resets or decrements it.
     */
    int invalid_token_counter=0;

    /**
     * Tries to replace the current access token with a refreshed one. It fetches the Firebase
     * instance-id token without any dialog, asks api.refreshToken for a new access token with it,
     * then installs and saves the result. It returns true only when a non-empty token different
     * from the current one was saved. An empty reply, an unchanged token or any throwable gives
     * false.
     */
    private boolean validateToken(WeakReference weakReference, int recursion_count) {
        try {
            // show_dialog is false here, so when Play services is missing or broken this returns a
            // null token and shows no dialog. That null is still passed to refreshToken.
            String token=getInstanceIdToken(weakReference, false);
            String new_token=api.refreshToken(token);
            // TextUtils.isEmpty returns true for both a null and an empty string, so either reply
            // counts as a failed refresh.
            if (TextUtils.isEmpty(new_token)) {
                Log.i("Kate.Session", "Empty new token");
                return false;
            }
            // A refresh that returns the current token is treated as a failure and may alert the
            // user about Play services. The alert appears only when this is the command's first
            // attempt.
            if (new_token.equals(api.access_token)) {
                Log.i("Kate.Session", "Equals token");
                showPlayServicesAlert(weakReference, recursion_count);
                return false;
            }
            // The token is set in account and api before saveAccounts runs, so
            // account.access_token already holds the new value when the accounts are saved.
            setAccessToken(new_token);
            KApplication.accountManager.saveAccounts();
            return true;
        } catch (Throwable ex) {
            // Any failure is printed and, unless Helper treats it as noise, reported. The method
            // then falls through to return false.
            ex.printStackTrace();
            if (!Helper.isNoiseException(ex))
                Helper.reportError(ex);
        }
        return false;
    }

    /**
     * Returns a Firebase instance-id token scoped to this account. It returns null when the Google
     * Play services status is not SUCCESS or when any throwable occurs. With show_dialog true, a
     * Play services problem the user can fix also opens the library's error dialog on
     * weakReference's activity.
     */
    public String getInstanceIdToken(WeakReference weakReference, boolean show_dialog) {
        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int status = apiAvailability.isGooglePlayServicesAvailable(KApplication.current);
            // Any status other than ConnectionResult.SUCCESS, such as missing, disabled or
            // outdated services, ends the call with null after the status number is logged.
            if(status != ConnectionResult.SUCCESS) {
                Log.i("Kate.Session", "isGooglePlayServicesAvailable="+status);
                // The dialog is optional; validateToken passes false, so a token refresh never
                // opens the Play services dialog from this path.
                if (show_dialog)
                    showGoogleApiDialog(weakReference, apiAvailability, status);
                return null;
            }
            // The scope is "id" followed by the account mid: mid 12345 gives scope id12345, so
            // each account gets its own token. getToken is a blocking library call, so this method
            // blocks its caller until it returns.
            String id = FirebaseInstanceId.getInstance().getToken("YOUR_SENDER_ID", "id"+account.mid);
            return id;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Unlike validateToken, this method sends every throwable to Helper.reportError with
            // no noise filter.
            Helper.reportError(ex);
        }
        return null;
    }

    /**
     * Shows the library's resolution dialog for a Play services status. It does so only when the
     * library says the user can resolve the error and the activity behind weakReference is alive
     * and not finishing. The dialog is posted to the UI thread with runOnUiThread.
     */
    private void showGoogleApiDialog(final WeakReference weakReference, final GoogleApiAvailability apiAvailability,
                                     final int status) {
        if (!apiAvailability.isUserResolvableError(status))
            return;
        // The weak reference lets a request outlive the activity that started it. A null
        // reference, a collected activity or a finishing one leaves nothing to show a dialog on,
        // so the method returns quietly.
        if (weakReference==null || weakReference.get()==null || ((Activity)weakReference.get()).isFinishing())
            return;
        ((Activity)weakReference.get()).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The activity is read from the weak reference again inside the Runnable
                    // because the Runnable runs later, on the UI thread. The value 10010 is the
                    // request code handed to showErrorDialogFragment.
                    apiAvailability.showErrorDialogFragment((Activity)weakReference.get(), status, 10010);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                    // If the library dialog cannot be shown, the failure is reported and
                    // Helper.showError displays the message and status instead. The text "[empty]"
                    // is shown in place of a null message.
                    Helper.showError((Activity)weakReference.get(), "Error while displaying GMS error. Message: "+(ex.getMessage()!=null?ex.getMessage():"[empty]")+" Status: "+status);
                }

            }
        });
    }

    /**
     * Shows an attention dialog with the fix_play_services text when a token refresh returned the
     * same token. The recursion_count check limits it to the first attempt, so one command never
     * raises it twice. It is skipped when the activity is gone or finishing.
     */
    private void showPlayServicesAlert(final WeakReference weakReference, int recursion_count) {
        if (recursion_count!=1)
            return;
        if (weakReference==null || weakReference.get()==null || ((Activity)weakReference.get()).isFinishing())
            return;
        ((Activity)weakReference.get()).runOnUiThread(new Runnable() {
            public void run() {
                // The OK button is given a null listener, so pressing it only dismisses the
                // dialog.
                new AlertDialog.Builder((Activity)weakReference.get()).setTitle(R.string.attention).setMessage(R.string.fix_play_services).setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    /**
     * Handles a captcha error by asking the user through CaptchaDialog. On an answer, it stores
     * captcha_key and captcha_sid on the same Command and runs it again through execute, which
     * adds one more to recursion_count. Without a live activity that is not finishing, the command
     * fails at once with the captcha_failed text.
     */
    private void ShowDialogForCaptcha(final Command command, String captcha_img, final String captcha_sid) {
        // command.activity is a weak reference. A null reference and an activity that has already
        // been collected both count as having no activity.
        if (command.activity == null || command.activity.get() == null || ((Activity)command.activity.get()).isFinishing()) {
            // The localized captcha_failed text is read from KApplication.current, because no
            // activity is available to read it from.
            Exception ex = new Exception((String)KApplication.current.getText(R.string.captcha_failed));
            ex.printStackTrace();
            command.reportError(ex);
            return;
        }
        AnswerListener listener = new AnswerListener() {
            @Override
            public void onAnswer(String captcha_key) {
                // Key and sid are set before execute, so the retried run() can reach them through
                // the Command that it passes to the api call.
                command.captcha_key = captcha_key;
                command.captcha_sid = captcha_sid;
                // This retry counts toward the attempt limit in execute. A captcha error thrown on
                // attempt 10 or later hits the limit check first and is reported without a dialog.
                execute(command);
            }

            @Override
            public void onFailure(String error) {
                // A null error from the dialog falls back to the localized captcha_failed text, so
                // reportError always receives an exception with a message.
                final Exception ex = new Exception(error==null?(String)KApplication.current.getText(R.string.captcha_failed):error);
                ex.printStackTrace();
                command.reportError(ex);
            }
        };
        // captcha_img is passed to the dialog unchanged. The listener above then receives either
        // the user's answer or a failure.
        CaptchaDialog.display((Activity)command.activity.get(), captcha_img, listener);
    }


    //database.getCitiesbyCountry
    //Получение списка городов по стране.
    //country_id - ID страны, полученный при помощи метода execute.getCountries.
    //q - Строка поискового запроса. Например, «Сант».
    public void getCitiesByCountry(final int country_id, final String q, Callback callback, Activity activity) {
        // country_id and q are final so the anonymous Command can capture them. A new Command is
        // built for each call and is never shared between calls.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getCitiesbyCountry(country_id, q, account, this);
            }
        };
        execute(command);
    }

    //database.getCitiesById
    //Возвращает информацию о городах по их идентикаторам.
    //city_ids - Идентикаторы городов
    public void getCities(final ArrayList city_ids, Callback callback, Activity activity) {
        // The list reference is captured, not copied, so any retry that execute makes after code 6
        // or a captcha reads the list's contents as they are at that moment.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getCitiesById(city_ids, account, this);
            }
        };
        execute(command);
    }

    //database.getCountriesByCode
    //Возвращает идентификатор страны по коду.
    public void getCountriesByCode(final Integer code, final String lang, Callback callback, Activity activity) {
        // code is a boxed Integer and may be null. This wrapper passes it and lang to the api call
        // without any check.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getCountriesByCode(code, lang, account, this);
            }
        };
        execute(command);
    }

    //database.getCountriesById
    //Возвращает список стран.
    //country_ids - Идешники стран, полученные при помощи метода database.getCountries.
    public void getCountries(final ArrayList country_ids, Callback callback, Activity activity) {
        // A captcha or code-25 retry runs run() again, so the api call is repeated with the same
        // captured country_ids.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getCountriesById(country_ids, account, this);
            }
        };
        execute(command);
    }

    //friends.getProfiles
    //Получение информации об основных свойствах анкет пользователей
    //uids - Идентификаторы пользователей, информацию о которых нужно вернуть.
    //gids - Идентификаторы сообществ, информацию о которых нужно вернуть.
    //fields - Список свойств, которые необходимо вернуть.
    //name_case - падеж для склонения имени и фамилии (Именительный – nom, родительный – gen, дательный – dat, винительный – acc, творительный – ins, предложный – abl), по умолчанию nom
    public void getProfiles(final ArrayList uids, final ArrayList gids, final String fields, final String name_case, Callback callback, Activity activity) {
        // uids and gids go to a single api call, so one Command fetches users and communities
        // together. name_case is passed as given, including null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getProfiles(uids, gids, fields, name_case, account, this);
            }
        };
        execute(command);
    }

    //messages.get
    //Возвращает список входящих либо исходящих сообщений текущего пользователя.
    //out  1 - возвращать исходящие сообщения, 0 - возвращать входящие сообщения
    //offset  Смещение для выборки, необходимое для получения определенного подмножества сообщений.
    //count  Число получаемых сообщений.
    public void getMessages(final long out, final int offset, final String fields, final Integer count, Callback callback, Activity activity) {
        // out is a long passed as is, and count is boxed, so a null count can be forwarded.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMessages(out, offset, fields, count, account, this);
            }
        };
        execute(command);
    }

    //messages.getHistory
    //Возвращает историю переписки в хронологическом порядке.
    //offset  Смещение для выборки сообщений из переписки.
    //count  Число сообщений, которое необходимо вернуть.
    public void getMessagesHistory(final long peer_id, final long post_id, final Long uid, final int offset, final Long count, final Integer reverse, Callback callback, Activity activity) {
        // uid, count and reverse are boxed and may be null. peer_id, post_id and offset are
        // primitives, so they always carry a value.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMessagesHistory(peer_id, post_id, uid, offset, count, reverse, account, this);
            }
        };
        execute(command);
    }

    //messages.getDialogs
    public void getMessagesDialogs(final long userId, final int offset, final boolean unread, Callback callback, Activity activity) {
        // unread is a primitive boolean, so every call sends an explicit true or false.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMessagesDialogs(userId, offset, unread, account, this);
            }
        };
        execute(command);
    }

    //messages.getConversationsById
    //Возвращает информацию о беседе по её идентификатору.
    public void getConversationsById(final long peer_id, Callback callback, Activity activity) {
        // Asks for one peer id per call. Whatever object the api returns is stored in res and
        // later handed to the callback by execute.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getConversationsById(peer_id, account, this);
            }
        };
        execute(command);
    }

    //messages.getBotButtons
    //If *peer_id* corresponds to bot user, method returns buttons array available for the user to press.
    public void getBotButtons(final long peer_id, Callback callback, Activity activity) {
        // If a captcha is required and activity is null or finishing, ShowDialogForCaptcha fails
        // this command straight away, because no dialog can be shown.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getBotButtons(peer_id, account, this);
            }
        };
        execute(command);
    }

    //messages.send
    //Отправляет сообщение.
    //user_id - идентикатор пользователя, которому отправляется сообщение.
    //message - текст личного сообщения.
    public void sendMessage(final Long user_id, final long chat_id, final String message, final String lat, final String lng, final ArrayList attachments, final ArrayList fwd_messages, final String sticker_id, final String payload, final Integer reply_to, final String domain, Callback callback, Activity activity) {
        // Every argument maps one to one onto api.sendMessage, except that this wrapper inserts a
        // null of its own between domain and account. After a captcha answer, the same Command
        // runs again with captcha_sid and captcha_key now set on it.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.sendMessage(user_id, chat_id, message, lat, lng, attachments, fwd_messages, sticker_id, payload, reply_to, domain, null, account, this);
            }
        };
        execute(command);
    }

    //messages.markAsRead
    //Помечает указанные сообщения как прочитанные.
    //message_id - идентикатор сообщения.
    public void markAsRead(final Long peer_id, final Long message_id, Callback callback, Activity activity) {
        // peer_id and message_id are both boxed Longs, so either can be forwarded as null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.markAsRead(peer_id, message_id, account, this);
            }
        };
        execute(command);
    }

    //messages.delete
    //Удаляет отдельные сообщения.
    public void deleteMessage(final ArrayList message_id, final Integer spam, final boolean for_all, Callback callback, Activity activity) {
        // spam is boxed and for_all is a primitive. The id list is captured by reference and read
        // whenever run() executes.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteMessage(message_id, spam, for_all, account, this);
            }
        };
        execute(command);
    }

    //status.get
    //Получение текущего статуса пользователя.
    public void getStatus(final Long uid, final Long gid, Callback callback, Activity activity) {
        // Either uid or gid may be null; this wrapper does not choose between them and passes both
        // through.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getStatus(uid, gid, account, this);
            }
        };
        execute(cmd);
    }

    //status.set
    //Позволяет установить статус пользователя.
    public void setStatus(final String text, final Long gid, Callback callback, Activity activity) {
        // gid may be null. text is forwarded exactly as given, with no trimming or length check.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.setStatus(text, gid, account, this);
            }
        };
        execute(cmd);
    }


    //photos.getAlbums
    //Возвращает список альбомов пользователя.
    //uid - идентификатор пользователей, чьи фотографии нужно получить. Если этот параметр не задан, то считается, что он равен идентификатору текущего пользователя.
    //album_ids - идентификаторы нужных альбомов.
    public void getAlbums(final Long uid, final Collection album_ids, final Integer offset, final Integer count, final Integer need_system, Callback callback, Activity activity) {
        // album_ids may be any Collection, not only a list. offset, count and need_system are
        // boxed and forwarded as given.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getAlbums(uid, album_ids, offset, count, need_system, account, this);
            }
        };
        execute(command);
    }

    //photos.getComments
    //Возвращает список комментариев к фотографии.
    //photo_id - идентификатор фотографии.
    //count - число комментариев, которые необходимо получить.
    //offset - смещение, необходимое для выборки определенного подмножества комментариев.
    public void getPhotoComments(final Long photo_id, final Long uid, final int offset, final int count, final Long access_key, Callback callback, Activity activity) {
        // access_key is a Long here, unlike the String access keys taken by faveAddVideo and
        // docsAdd; it is forwarded unchanged.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getPhotoComments(photo_id, uid, offset, count, access_key, account, this);
            }
        };
        execute(command);
    }

    //notes.getComments
    //Возвращает список комментариев к заметке.
    //note_id - идентификатор заметки.
    //user_id - идентификатор владельца заметки (по умолчанию — текущий пользователь).
    //count - число комментариев, которые необходимо получить.
    //offset - смещение, необходимое для выборки определенного подмножества комментариев.
    public void getNoteComments(final Long note_id, final Long user_id, final int offset, final int count, Callback callback, Activity activity) {
        // offset and count are primitives, so paging values are always sent, while note_id and
        // user_id may be null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getNoteComments(note_id, user_id, offset, count, account, this);
            }
        };
        execute(command);
    }

    //video.getComments
    public void getVideoComments(final long video_id, final Long uid, final int offset, final int count, final Long access_key, Callback callback, Activity activity) {
        // video_id is a primitive long, so unlike getPhotoComments this wrapper cannot forward a
        // null item id.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getVideoComments(video_id, uid, offset, count, access_key, account, this);
            }
        };
        execute(command);
    }

    //photos.createComment
    //Позволяет добавить комментарий к фотографии
    //reply_to - если не равен нулю, текущий комментарий является ответом на комментарий с этим идентификатором.
    //attachments: photo, video, audio
    public void createPhotoComment(final Long photo_id, final Long uid, final String message, final Long reply_to, final ArrayList attachments, final boolean w, final Integer sticker_id, Callback c, Activity a) {
        // w is forwarded as a primitive boolean and sticker_id as a boxed Integer that may be
        // null. The arguments follow the order of api.createPhotoComment exactly.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.createPhotoComment(photo_id, uid, message, reply_to, attachments, w, sticker_id, account, this);
            }
        };
        execute(command);
    }

    //photos.editComment
    //Редактирование комментария к фотографии
    public void editPhotoComment(final long photo_id, final long cid, final Long uid, final String message, final ArrayList attachments, Callback c, Activity a) {
        // photo_id and cid are primitives while uid is boxed. attachments is captured by
        // reference, as in the other comment wrappers.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.editPhotoComment(photo_id, cid, uid, message, attachments, account, this);
            }
        };
        execute(command);
    }

    //notes.createComment
    //Позволяет добавить комментарий к заметке
    public void createNoteComment(final Long note_id, final Long uid, final String message, Callback c, Activity a) {
        // Passes note_id, uid and message straight through. A code-6 retry repeats this call after
        // the one-second pause in execute.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.createNoteComment(note_id, uid, message, account, this);
            }
        };
        execute(command);
    }

    //notes.editComment
    //Редактирование комментария к заметке
    public void editNoteComment(final long note_id, final Long cid, final String message, Callback c, Activity a) {
        // cid is boxed while note_id is primitive, so only the comment id can be forwarded as
        // null.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.editNoteComment(note_id, cid, message, account, this);
            }
        };
        execute(command);
    }

    /**
     * Same argument order and the same boxed sticker_id as createPhotoComment, routed to the video
     * method instead.
     */
    public void createVideoComment(final Long video_id, final Long uid, final String message, final Long reply_to, final ArrayList attachments, final boolean w, final Integer sticker_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.createVideoComment(video_id, uid, message, reply_to, attachments, w, sticker_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * Unlike editPhotoComment, no comment id is passed; only video_id, uid, message and
     * attachments reach the api.
     */
    public void editVideoComment(final long video_id, final Long uid, final String message, final ArrayList attachments, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.editVideoComment(video_id, uid, message, attachments, account, this);
            }
        };
        execute(command);
    }

    //friends.get
    //Возвращает список идентификаторов друзей пользователя с указанием дополнительной информации.
    //uid - Идентификатор пользователя, для которого необходимо получить список его друзей. Если id не указан, то будет возвращен список друзей текущего пользователя.
    //fields - Список дополнительных полей
    public void getFriends(final Long uid, final String fields, Callback c, Activity a) {
        // uid is boxed and may be null. fields is a single string forwarded as given.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getFriends(uid, fields, account, this);
            }
        };
        execute(command);
    }

    //execute.getFriendsByLid
    //Возвращает список идентификаторов друзей пользователя с указанием дополнительной информации.
    //uid - Идентификатор пользователя, для которого необходимо получить список его друзей. Если id не указан, то будет возвращен список друзей текущего пользователя.
    //lid - Идентификатор списка друзей, из которого необходимо получить друзей пользователя.
    //fields - Список дополнительных полей.
    public void getFriendsByLid(final Long uid, final String fields, final Integer lid, Callback c, Activity a) {
        // lid is a boxed Integer and may be null. It is passed after fields, which is also its
        // position in the wrapper signature.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getFriendsByLid(uid, fields, lid, account, this);
            }
        };
        execute(command);
    }

    //friends.getOnline
    //Возвращает список идентификаторов друзей пользователя находящихся на сайте
    //uid - Идентификатор пользователя, для которого необходимо получить список его друзей. Если id не указан, то будет возвращен список друзей текущего пользователя.
    public void getOnlineFriends(final Long uid, Callback c, Activity a) {
        // Takes only a boxed uid. On success, execute hands the api's return value to the callback
        // unchanged.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getOnlineFriends(uid, account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed, so either one can be forwarded as null. The four values before
     * them are passed in the same order.
     */
    public void getLikeUsers(final String type, final long owner_id, final long item_id, final String page_url, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getLikeUsers(type, owner_id, item_id, page_url, offset, count, account, this);
            }
        };
        execute(command);
    }

    /**
     * Takes the same first four values as getLikeUsers but no offset or count, and calls a
     * separate api method.
     */
    public void getLikeUsersWithExecute(final String type, final long owner_id, final long item_id, final String page_url, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getLikeUsersWithExecute(type, owner_id, item_id, page_url, account, this);
            }
        };
        execute(c);
    }

    //friends.getMutual
    public void getMutual(final Long source_uid, final Long target_uid, Callback c, Activity a) {
        // Both ids are boxed. This wrapper neither compares them nor rejects equal values.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getMutual(source_uid, target_uid, account, this);
            }
        };
        execute(command);
    }

    //newsfeed.get
    //Возвращает данные, необходимые для показа списка новостей для текущего пользователя.
    public void getNews(final Long start_time, final long end_time, final String start_from, final String filters, final String return_banned, final String source_ids, final Integer count, Callback callback, Activity activity) {
        // start_time is boxed and may be null, while end_time is a primitive and is always sent.
        // start_from, filters, return_banned and source_ids are strings passed through.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getNews(start_time, end_time, start_from, filters, return_banned, source_ids, count, account, this);
            }
        };
        execute(command);
    }

    public void getRecommendedNews(final Long start_time, final long end_time, final Long start_from, final String source_ids, final Integer count, Callback callback, Activity activity) {
        // start_from is a Long here, whereas getNews takes it as a String.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getRecommendedNews(start_time, end_time, start_from, source_ids, count, account, this);
            }
        };
        execute(command);
    }

    /**
     * Takes no request arguments; only the account and the Command itself reach the api.
     */
    public void getNewsComments(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getNewsComments(account, this);
            }
        };
        execute(command);
    }

    //newsfeed.getLists
    public void getNewsLists(Callback callback, Activity activity) {
        // Like getNewsComments, this sends no caller values; its result reaches the callback
        // through execute's reportSuccess.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getNewsLists(account, this);
            }
        };
        execute(command);
    }


    //photos.get
    //Возвращает список фотографий пользователя.
    //uid - идентификатор пользователя, фотографии которого нужно получить. Если uid не указан, то возвращаются фотографии текущего пользователя.
    //aid - идентификатор альбома, фотографии которого нужно получить.
    //count - количество возвращаемых фотографий.
    //offset - смещение, необходимое для выборки определенного подмножества фотографий.
    public void getPhotos(final Long uid, final Long aid, final Integer offset, final Integer count, final boolean rev, Callback callback, Activity activity) {
        // This wrapper fixes three api arguments itself: a null after count, rev as given, and
        // another null after rev.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getPhotos(uid, aid, offset, count, null, rev, null, account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed, and rev is a primitive sent on every call.
     */
    public void getUserPhotos(final Long uid, final Integer offset, final Integer count, final boolean rev, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getUserPhotos(uid, offset, count, rev, account, this);
            }
        };
        execute(command);
    }

    /**
     * Passes true after count and null on both sides of rev. Callers cannot change those three
     * values through this method.
     */
    public void getAllPhotos(final Long uid, final Integer offset, final Integer count, final boolean rev, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getAllPhotos(uid, offset, count, true, null, rev, null, account, this);
            }
        };
        execute(command);
    }

    //wall.get
    //Возвращает список записей на стене пользователя или сообщества.
    //ouid - идентификатор пользователя или сообщества, со стены которого необходимо получить записи.
    //offset - смещение, необходимое для выборки определенного подмножества записей.
    //count - количество записей, которое необходимо получить.
    //filter - Определяет, какие типы записей на стене необходимо получить. Возможные значения:  own — записи на стене, размещенные владельцем стены, others — записи на стене, размещенные не владельцем стены, all — все записи на стене.
    public void getWallMessages(final Long ouid, final int offset, final int count, final String filter, Callback c, Activity a) {
        // offset and count are primitives here, so paging always sends explicit numbers. ouid and
        // filter may be null.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getWall(ouid, offset, count, filter, account, this);
            }
        };
        execute(command);
    }


    //audio.get
    //Возвращает список аудиозаписей пользователя или группы.
    //offset - смещение, необходимое для выборки определенного подмножества аудиозаписей.
    public void getAudio(final Long oid, final Long album_id, final Long playlist_id, final ArrayList ids, final int offset, final int count, final String audio_ids, Callback c, Activity a) {
        // Adds null and false after audio_ids; all other arguments are forwarded in their declared
        // order.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getAudio(oid, album_id, playlist_id, ids, offset, count, audio_ids, null, false, account, this);
            }
        };
        execute(command);
    }

    //HTTPS for audio is on by default starting from API 21
    public static boolean isMusicOverHttp() {
        boolean default_https = Build.VERSION.SDK_INT >= 21;
        // Returns the inverse of the stored preference, and an explicitly stored value overrides
        // the SDK default. Example: on API 19 with nothing stored, default_https is false, so the
        // method returns true; on API 21 or later it returns false.
        return !PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("audio_https", default_https);
    }

    public static boolean isVideoOverHttp() {
        // Reads video_https with a default of true, so it returns false unless the user has stored
        // false. Unlike the audio check, the SDK level plays no part.
        return !PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("video_https", true);
    }

    //audio.getById
    //Возвращает информацию об аудиозаписях.
    //audios - идентификаторы аудиозаписей, информацию о которых необходимо вернуть.
    public void getAudioById(final String audios, Callback c, Activity a) {
        // Adds null and false after audios, the same two fixed values that getAudio uses.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getAudioById(audios, null, false, account, this);
            }
        };
        execute(command);
    }

    //video.get
    //Возвращает информацию о видеозаписях.
    public void getVideo(final String videos, final Long oid, final Long offset, final String count, final Long width, final Long album_id, final boolean extended, Callback c, Activity a) {
        // count is a String and offset a Long. extended is a primitive boolean, so it is sent on
        // every call.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getVideo(videos, oid, offset, count, width, album_id, extended, account, this);
            }
        };
        execute(command);
    }

    //photos.createAlbum
    //Создает пустой альбом для фотографий.
    //name - название альбома.
    //gid - размещать альбом в группе.
    //description - текст описания альбома.
    //privacy -  0 – все пользователи, 1 – только друзья, 2 – друзья и друзья друзей, 3 – только я.
    //comment_privacy - уровень доступа к комментированию альбома. 0 – все пользователи, 1 – только друзья, 2 – друзья и друзья друзей, 3 – только я.
    public void createAlbum(final String name, final Long gid, final String description, final String privacy, final String comment_privacy, Callback callback, Activity activity) {
        // privacy and comment_privacy are strings forwarded without parsing, so this wrapper does
        // not check their range.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createAlbum(name, gid, description, privacy, comment_privacy, account, this);
            }
        };
        execute(command);
    }

    //photos.editAlbum
    //Позволяет изменить заголовок и описание альбома.
    //aid - идентификатор редактируемого альбома.
    //name - новое название альбома.
    //description - новое описание альбома.
    //privacy -  уровень доступа к альбому. 0 – все пользователи, 1 – только друзья, 2 – друзья и друзья друзей, 3 – только я.
    //comment_privacy - уровень доступа к комментированию альбома. 0 – все пользователи, 1 – только друзья, 2 – друзья и друзья друзей, 3 – только я.
    public void editAlbum(final long aid, final Long uid, final String name, final String description, final String privacy, final String comment_privacy, Callback callback, Activity activity) {
        // aid is a primitive and always sent, while uid may be null. The string fields are
        // forwarded as given.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editAlbum(aid, uid, name, description, privacy, comment_privacy, account, this);
            }
        };
        execute(command);
    }

    //notes.get
    //Возвращает список заметок пользователя.
    //user_id - идентификатор пользователя, заметки которого необходимо получить.
    //offset - смещение, необходимое для выборки определенного подмножества заметок.
    //count - количество заметок, которые необходимо вернуть.
    public void getNotes(final Long user_id, final ArrayList note_ids, final String sort, final Long offset, final Long count, Callback callback, Activity activity) {
        // offset and count are boxed Longs here, unlike the int paging arguments taken by the
        // comment wrappers.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getNotes(user_id, note_ids, sort, offset, count, account, this);
            }
        };
        execute(command);
    }

    //notes.delete
    public void deleteNote(final Long note_id, Callback callback, Activity activity) {
        // A single boxed note_id. A failed delete reaches the callback through reportError, and
        // only code 6, captcha and first-attempt code-25 errors are retried.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteNote(note_id, account, this);
            }
        };
        execute(command);
    }

    //photos.getUploadServer
    //Возвращает адрес сервера, предназначенный для загрузки фотографий в альбом пользователя.
    //album_id - идентификатор альбома, в который будет производиться загрузка.
    //group_id - идентификатор сообщества, в котором находится альбом. Параметр обязательный, если загрузка ведется в альбом сообщества.
    public void photosGetUploadServer(final long album_id, final Long group_id, Callback callback, Activity activity) {
        // album_id is primitive and group_id boxed, so the community id is the only value that can
        // be forwarded as null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photosGetUploadServer(album_id, group_id, account, this);
            }
        };
        execute(command);
    }

    //stories.getPhotoUploadServer
    //Returns URL for upload story with photo.
    public void storiesGetPhotoUploadServer(Callback callback, Activity activity)
    {
        // Passes null as the first api argument; no caller value can reach that slot.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.storiesGetPhotoUploadServer(null, account, this);
            }
        };
        execute(c);
    }

    //stories.getVideoUploadServer
    //Returns URL for uploading a video for story.
    public void storiesGetVideoUploadServer(Callback callback, Activity activity)
    {
        // Takes no caller values. The same error routing in execute applies, including the captcha
        // prompt on the given activity.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.storiesGetVideoUploadServer(account, this);
            }
        };
        execute(c);
    }

    //photos.getWallUploadServer
    //Возвращает адрес сервера для загрузки фотографий на стену пользователя или сообщества.
    //gid - идентификатор сообщества, чтобы получить адрес сервера для загрузки фотографии сообщества.
    public void photosGetWallUploadServer(final Long gid, final Long uid, Callback callback, Activity activity) {
        // gid comes before uid, and both are boxed, so either can be null when passed to the api.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photosGetWallUploadServer(gid, uid, account, this);
            }
        };
        execute(command);
    }

    //audio.getUploadServer
    //Возвращает адрес сервера для загрузки аудиозаписи.
    public void getAudioUploadServer(Callback callback, Activity activity) {
        // Sends only the account. The result stored in res is whatever api.getAudioUploadServer
        // returned.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getAudioUploadServer(account, this);
            }
        };
        execute(command);
    }

    //photos.getMessagesUploadServer
    //Возвращает адрес сервера для загрузки изображения для сообщений.
    public void photosGetMessagesUploadServer(Callback callback, Activity activity) {
        // No request values; the Command itself is still passed to the api call, as in every
        // wrapper.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photosGetMessagesUploadServer(account, this);
            }
        };
        execute(command);
    }

    //photos.getOwnerPhotoUploadServer
    //Возвращает адрес для загрузки главной фотографии пользователя или сообщества.
    //owner_id - идентификатор сообщества (если загрузка идет в сообщество).
    public void photosGetOwnerPhotoUploadServer(final Long owner_id, Callback callback, Activity activity) {
        // owner_id is boxed and may be null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photosGetOwnerPhotoUploadServer(owner_id, account, this);
            }
        };
        execute(command);
    }

    //photos.save
    //сохранение фото на сервере
    //aid – идентификатор альбома, в который следует сохранить фотографии.
    //gid – идентификатор сообщества, в которое следует сохранить фотографии.
    //server – параметр, возвращаемый в результате загрузки фотографий на сервер.
    //photos_list – параметр, возвращаемый в результате загрузки фотографий на сервер.
    //hash – параметр, возвращаемый в результате загрузки фотографий на сервер.
    //caption – текст описания фотографии.
    public void photosSave(final String server, final String photos_list, final Long aid, final Long gid, final String hash, final String caption, Callback callback, Activity activity) {
        // server, photos_list, aid, gid, hash and caption are passed in the order api.photosSave
        // takes them, which differs from the order of the comment list above.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photosSave(server, photos_list, aid, gid, hash, caption, account, this);
            }
        };
        execute(command);
    }

    //photos.saveWallPhoto
    //Сохранение фотографий после успешной загрузки на URI, полученный методом photos.getWallUploadServer.
    //server - параметр, полученный при загрузке.
    //photo - параметр, полученный при загрузке.
    //hash - параметр, полученный при загрузке.
    //gid - идентификатор сообщества, на стене которого нужно сохранить фотографию.
    public void saveWallPhoto(final String photo, final String server, final String hash, final Long uid, final Long gid, Callback callback, Activity activity) {
        // Argument order is photo, server, hash, then uid and gid, which is the same order the api
        // call receives.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveWallPhoto(photo, server, hash, uid, gid, account, this);
            }
        };
        execute(command);
    }

    //audio.save
    //сохранение аудио на сервере
    public void saveAudio(final String server, final String audio, final String hash, final String artist, final String title, Callback callback, Activity activity) {
        // All five strings are forwarded unchanged in their declared order.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveAudio(server, audio, hash, artist, title, account, this);
            }
        };
        execute(command);
    }

    //photos.saveMessagesPhoto
    //Сохраняет фотографию после успешной загрузки.
    //photo - параметр, возвращаемый в результате загрузки фотографии на сервер.
    //server - параметр, возвращаемый в результате загрузки фотографии на сервер.
    //hash - параметр, возвращаемый в результате загрузки фотографии на сервер.
    public void saveMessagesPhoto(final String photo, final String server, final String hash, Callback callback, Activity activity) {
        // Takes photo, server and hash in that order, the same order the api call receives.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveMessagesPhoto(photo, server, hash, account, this);
            }
        };
        execute(command);
    }

    //photos.saveOwnerPhoto
    //Сохраняет главную фотографию.
    //hash - параметр, возвращаемый в результате загрузки фотографии на сервер.
    //server - параметр, возвращаемый в результате загрузки фотографии на сервер.
    //photo - параметр, возвращаемый в результате загрузки фотографии на сервер.
    public void saveOwnerPhoto(final String hash, final String server, final String photo, Callback callback, Activity activity) {
        // Argument order here is hash, server, photo, the reverse of saveMessagesPhoto's photo,
        // server, hash, so callers must match each method's own order.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveOwnerPhoto(hash, server, photo, account, this);
            }
        };
        execute(command);
    }

    //wall.createComment
    //Добавляет комментарий к записи на стене.
    //owner_id - идентификатор пользователя или сообщества, на стене которого находится обсуждаемая запись.
    //post_id - идентификатор записи на стене.
    //message - текст комментария.
    //attachments - список объектов, приложенных к комментарию, в формате {type}{owner_id}_{media_id}.
    //reply_to_comment - идентификатор комментария, в ответ на который нужно оставить текущий.
    //sticker_id - идентификатор стикера, который добавляется к комментарию.
    public void createWallComment(final Long owner_id, final Long post_id, final String message, final Long reply_to_comment, final ArrayList attachments, final Long guid, final Integer sticker_id, Callback callback, Activity activity) {
        // guid is a Long here, while createGroupTopicComment takes a boolean under the same name.
        // sticker_id is boxed and may be null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createWallComment(owner_id, post_id, message, reply_to_comment, attachments, guid, sticker_id, account, this);
            }
        };
        execute(command);
    }

    //wall.editComment
    public void editWallComment(final long owner_id, final Long comment_id, final String message, final ArrayList attachments, Callback callback, Activity activity) {
        // owner_id is primitive and comment_id boxed; attachments is captured by reference.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editWallComment(owner_id, comment_id, message, attachments, account, this);
            }
        };
        execute(command);
    }

    //wall.post
    //Публикует запись на стене.
    //lat - географическая широта, заданная в градусах (от -90 до 90)
    //lng - географическая долгота, заданная в градусах (от -180 до 180)
    //attachments - список объектов, приложенных к записи, в формате {type}{owner_id}_{media_id}.
    public void createWallPost(final long owner_id, final String message, final ArrayList attachments, final String services, final boolean from_group, final boolean signed, final boolean friends_only, final String lat, final String lng, final Long publish_date, final long service_flags, final String guid, Callback callback, Activity activity) {
        // Twelve request values pass through unchanged. lat and lng are strings, publish_date is
        // boxed and may be null, and the three booleans are always sent.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createWallPost(owner_id, message, attachments, services, from_group, signed, friends_only, lat, lng, publish_date, service_flags, guid, account, this);
            }
        };
        execute(command);
    }

    //wall.repost
    //Позволяет сделать репост записи на стенах друзей, групп и пользователей.
    //object {type}{owner_id}_{item_id}, где {type} — тип объекта; {owner_id} — идентификатор владельца; {item_id} — идентификатор записи.
    //message  Сообщение, которое будет добавлено к записи при ее репосте.
    //group_id - идентификатор группы, на чьей стене будет сделан репост записи.
    public void repostWallPost(final String object, final String message, final Long group_id, final Long flags, Callback callback, Activity activity) {
        // group_id and flags are boxed and may be null, while object and message are strings
        // passed as given.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.repostWallPost(object, message, group_id, flags, account, this);
            }
        };
        execute(command);
    }

    //wall.getComments
    //Возвращает список комментариев к записи на стене.
    //post_id - идентификатор записи на стене пользователя или сообщества.
    //offset - смещение, необходимое для выборки определенного подмножества комментариев.
    //count - количество возвращаемых комментариев.
    public void getWallComments(final Long owner_id, final Long post_id, final int offset, final int count, final boolean sort, final Long comment_id, final long preview_length, Callback callback, Activity activity) {
        // offset, count, sort and preview_length are primitives and always sent. comment_id is
        // boxed and may be null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getWallComments(owner_id, post_id, offset, count, sort, comment_id, preview_length, account, this);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitive longs, so this wrapper always sends a concrete owner and comment.
     */
    public void getWallComment(final long owner_id, final long comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getWallComment(owner_id, comment_id, account, this);
            }
        };
        execute(command);
    }

    //audio.search
    //Осуществляет поиск аудиозаписей по запросу.
    //query - Поисковая строка.
    //search_own = 1, то поиск производится только по собственным аудиозаписям пользователя.
    //offset  смещение, нобходимое для выборки определенного подмножества аудиозаписей.
    //count  количество записей, информацию о которых нужно вернуть.
    //performer_only = 1, то поиск производится только по исполнителю.
    public void searchAudio(final String query, final String sort, final String search_own, final Integer offset, final Long count, final Long oid, final Integer performer_only, Callback callback, Activity activity) {
        // search_own is a String while performer_only is an Integer, and count is a Long. Each is
        // forwarded unchanged.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.searchAudio(query, sort, search_own, offset, count, oid, performer_only, account, this);
            }
        };
        execute(command);
    }

    //audio.add
    //Добавляет аудиозапись на страницу пользователя или в группу.
    //аudio_id - идентификатор аудиозаписи.
    //oid - идентификатор владельца аудиозаписи, которая была загружена ранее.
    //gid - идентификатор группы, куда добавляется аудиозапись.
    public void addAudio(final Long audio_id, final Long oid, final Long gid, final String audio_hash, Callback callback, Activity activity) {
        // audio_hash is forwarded next to the ids, and all three ids are boxed.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addAudio(audio_id, oid, gid, audio_hash, account, this);
            }
        };
        execute(command);
    }

    //likes.add
    //Добавляет указанный объект в список того, что нравится текущему пользователю.
    //type  объект, которого касается действие
    //owner_id идентификатор владельца объекта, которого касается действие
    //item_id необходимый идентификатор.
    public void addLike(final Long owner_id, final Long item_id, final String type, final String access_key, Callback callback, Activity activity) {
        // owner_id and item_id come before type here, whereas deleteLike takes owner_id, type,
        // item_id; each wrapper follows its own api method.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addLike(owner_id, item_id, type, access_key, account, this);
            }
        };
        execute(c);
    }

    //likes.delete
    //Удаляет указанный объект из списка нравится текущего пользователя.
    //type  объект, которого касается действие
    //owner_id идентификатор владельца объекта, которого касается действие
    //item_id необходимый идентификатор.
    public void deleteLike(final Long owner_id, final String type, final Long item_id, Callback callback, Activity activity) {
        // The argument order is owner_id, type, item_id, which differs from addLike's order.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteLike(owner_id, type, item_id, account, this);
            }
        };
        execute(c);
    }

    //photos.getById
    //Возвращает информацию о фотографиях по их идентификаторам.
    //photos - перечисленные через запятую идентификаторы фотографий в формате {owner_id}_{photo_id}.
    public void getPhotosById(final String photos, final Integer extended, final Integer photo_sizes, Callback callback, Activity activity) {
        // extended and photo_sizes are boxed Integers, so a null can be forwarded for either.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getPhotosById(photos, extended, photo_sizes, account, this);
            }
        };
        execute(c);
    }

    /**
     * Unlike getPhotosById, extended is a primitive boolean here and there is no photo_sizes
     * argument.
     */
    public void getPhotoCountsByIdWithExecute(final String photos, final boolean extended, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getPhotoCountsByIdWithExecute(photos, extended, account, this);
            }
        };
        execute(c);
    }

    //groups.get
    //Возвращает список сообществ указанного пользователя.
    //uid - идентификатор пользователя.
    //filter - типы сообществ, которые необходимо вернуть.
    //count - количество сообществ, информацию о которых нужно вернуть.
    //offset - смещение, необходимое, чтобы выбрать определенное подмножество сообществ.
    //fields -Перечисленные через запятую поля, которые необходимо получить.
    public void getUserGroups(final Long uid, final String filter, final Integer offset, final Integer count, final String fields, Callback callback, Activity activity) {
        // offset and count are boxed, so either can be forwarded as null.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getUserGroups(uid, filter, offset, count, fields, account, this);
            }
        };
        execute(c);
    }

    //wall.delete
    //Удаляет запись со стены.
    //oid -  идентификатор пользователя или сообщества, на стене которого должна быть удалена запись.
    //post_id - идентификатор удаляемой записи на стене.
    public void removeWallPost(final Long oid, final long post_id, Callback callback, Activity activity) {
        // oid is boxed and post_id primitive, so only the owner can be forwarded as null.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.removeWallPost(oid, post_id, account, this);
            }
        };
        execute(command);
    }

    //fave.addPost
    //Добавляет запись на стене в закладки.
    //owner_id - идентификатор владельца записи.
    //id - идентификатор записи.
    public void faveAddPost(final Long owner_id, final long id, Callback callback, Activity activity) {
        // id is a primitive long and owner_id is boxed, so the post id is always sent.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.faveAddPost(owner_id, id, account, this);
            }
        };
        execute(command);
    }

    //fave.removePost
    //Удаляет запись из закладок.
    //owner_id  идентификатор владельца записи.
    //id - идентификатор записи.
    public void faveRemovePost(final Long owner_id, final long id, Callback callback, Activity activity) {
        // Mirrors faveAddPost with the same argument types and calls the matching removal api
        // method.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.faveRemovePost(owner_id, id, account, this);
            }
        };
        execute(command);
    }

    //wall.deleteComment
    //Удаляет комментарий к записи на стене.
    //owner_id - идентификатор пользователя или сообщества, на стене которого находится комментируемая запись.
    //cid - идентификатор удаляемого комментария.
    public void deleteWallComment(final Long owner_id, final long cid, Callback callback, Activity activity) {
        // cid is primitive. A captcha during a delete opens the dialog on the given activity and
        // repeats the same delete after an answer.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteWallComment(owner_id, cid, account, this);
            }
        };
        execute(command);
    }

    //notes.deleteComment
    //Позволяет удалить комментарий к заметке.
    public void deleteNoteComment(final Long owner_id, final long cid, Callback callback, Activity activity) {
        // Same argument shape as deleteWallComment, routed to the note comment api method.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteNoteComment(owner_id, cid, account, this);
            }
        };
        execute(command);
    }

    //video.deleteComment
    //Удаляет комментарий на видеозаписи.
    public void deleteVideoComment(final Long owner_id, final long comment_id, Callback callback, Activity activity) {
        // comment_id is primitive and owner_id boxed.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteVideoComment(owner_id, comment_id, account, this);
            }
        };
        execute(command);
    }

    //photos.deleteComment
    public void deletePhotoComment(final long owner_id, final Long photo_id, final long comment_id, Callback callback, Activity activity) {
        // Here owner_id is primitive and photo_id boxed, the opposite of most photo wrappers in
        // this class.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deletePhotoComment(owner_id, photo_id, comment_id, account, this);
            }
        };
        execute(command);
    }

    //video.search
    //Возвращает список видеозаписей, подходящих под поисковый запрос q.
    //q - строка поискового запроса.
    //filters - Фильтры, применяемые к результатам поиска.
    public void searchVideo(final String q, final Integer offset, final Integer count, final Long longer, final Long adult, final Integer search_own, final String filters, Callback callback, Activity activity) {
        // This Command overrides run() as public, widening the protected access of the other
        // wrappers. execute calls it in exactly the same way.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.searchVideo(q, offset, count, longer, adult, search_own, filters, account, this);
            }
        };
        execute(c);
    }

    //users.search
    public void searchUser(final String q, final String fields, final Long city, final Long country, final Integer sex, final Integer marital_status, final Integer age_from, final String age_to, final Integer has_photo, final Integer count, final Integer offset,
                           final Integer online, final Integer from_list, final Integer uid, final Integer school, final Integer university, final Integer year_from, final Integer year_to, final Integer company, final Integer university_faculty, final Integer university_chair, final Integer school_city, final Integer school_class, final Integer school_year, final String position, final String screen_ref, final String hometown, final long birth_day, final Long group_id, Callback callback, Activity activity) {
        // Twenty-nine search fields are passed through in declaration order. age_to is a String
        // while age_from is an Integer, and birth_day is a primitive long, so it is sent on every
        // call.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.searchUser(q, fields, city, country, sex, marital_status, age_from, age_to, has_photo, count, offset, online, from_list, uid, school, university, year_from, year_to, company, university_faculty, university_chair, school_city, school_class, school_year, position, screen_ref, hometown, birth_day, group_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * Takes the same parameter list as searchUser and calls api.searchUserExtended instead.
     */
    public void searchUserExtended(final String q, final String fields, final Long city, final Long country, final Integer sex, final Integer marital_status, final Integer age_from, final String age_to, final Integer has_photo, final Integer count, final Integer offset,
                                   final Integer online, final Integer from_list, final Integer uid, final Integer school, final Integer university, final Integer year_from, final Integer year_to, final Integer company, final Integer university_faculty, final Integer university_chair, final Integer school_city, final Integer school_class, final Integer school_year, final String position, final String screen_ref, final String hometown, final long birth_day, final Long group_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.searchUserExtended(q, fields, city, country, sex, marital_status, age_from, age_to, has_photo, count, offset, online, from_list, uid, school, university, year_from, year_to, company, university_faculty, university_chair, school_city, school_class, school_year, position, screen_ref, hometown, birth_day, group_id, account, this);
            }
        };
        execute(c);
    }

    //video.delete
    //Удаляет видеозапись со страницы пользователя.
    //video_id - идентификатор видеозаписи.
    //owner_id - идентификатор владельца видеозаписи
    public void deleteVideo(final Long video_id, final Long owner_id, final long access_key, Callback callback, Activity activity) {
        // access_key is a primitive long here, so some value is always sent for it.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteVideo(video_id, owner_id, access_key, account, this);
            }
        };
        execute(command);
    }

    //video.add
    //Добавляет видеозапись на страницу пользователя.
    public void addVideo(final Long owner_id, final Long target_id, final Long gid, Callback callback, Activity activity) {
        // All three ids are boxed Longs forwarded in order.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addVideo(owner_id, target_id, gid, account, this);
            }
        };
        execute(command);
    }

    //notes.add
    //Создает новую заметку у текущего пользователя.
    //title - заголовок заметки.
    //text - текст заметки.
    public void createNote(final String title, final String text, Callback callback, Activity activity) {
        // title and text are forwarded as given, with no length or emptiness check in this
        // wrapper.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createNote(title, text, account, this);
            }
        };
        execute(command);
    }

    //messages.getLongPollServer
    public void getLongPollServer(Callback callback, Activity activity) {
        // Takes no caller values. Failures, including those sent to reportError, follow the shared
        // routing in execute.
        Command cmd=new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getLongPollServer(account, this);
            }
        };
        execute(cmd);
    }

    //account.setOnline
    public void setOnline(Callback callback, Activity activity) {
        // Sends only the account. A code-6 response makes execute wait one second and repeat the
        // call.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.setOnline(account, this);
            }
        };
        execute(command);
    }

    //friends.add
    //Одобрение или создание заявки на добавление в друзья.
    public void addFriend(final Long uid, final String text, final String follow, Callback callback, Activity activity) {
        // A null follow is replaced by the string "0" before the api call; any other value passes
        // unchanged.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.addFriend(uid, text, follow == null ? "0" : follow,  account,this);
            }
        };
        execute(c);
    }

    //friends.delete
    //Удаляет пользователя из списка друзей
    public void deleteFriend(final Long uid, Callback c, Activity activity) {
        // Here the callback is named c and the Command a, the reverse of the usual naming in this
        // class, but the behaviour is the same.
        Command a = new Command(c, activity) {
            @Override
            public void run() throws KException {
                res=api.deleteFriend(uid, account, this);
            }
        };
        execute(a);
    }

    //friends.getRequests
    //Возвращает информацию о заявках на добавление в друзья.
    public void getRequestsFriends(final Integer offset, final boolean out, Callback c, Activity a) {
        // offset is boxed and out is a primitive boolean, so the direction flag is always sent.
        Command b = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getRequestsFriends(offset, out, account, this);
            }
        };
        execute(b);
    }

    /**
     * offset and count are primitive ints, while extended is boxed and may be null.
     */
    public void getSubscriptions(final Long uid, final int offset, final int count, final Integer extended, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.getSubscriptions(uid, offset, count, extended, account, this);
            }
        };
        execute(c);
    }

    /**
     * target_id is boxed, offset and count are primitive, and fields and name_case are passed as
     * given.
     */
    public void getFollowers(final Long target_id, final int offset, final int count, final String fields, final String name_case, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getFollowers(target_id, offset, count, fields, name_case, account, this);
            }
        };
        execute(c);
    }

    //messages.deleteDialog
    //Удаляет указанный диалог.
    public void deleteMessageThread(final Long uid, final Long chat, Callback callback, Activity activity) {
        // uid and chat are both boxed, and this wrapper does not check which of the two is set.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteMessageThread(uid, chat, account, this);
            }
        };
        execute(command);
    }

    //photos.delete
    public void deletePhoto(final Long oid, final Long pid, Callback callback, Activity activity) {
        // oid and pid are both boxed and forwarded in that order.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deletePhoto(oid, pid, account, this);
            }
        };
        execute(command);
    }

    /**
     * board is forwarded as a primitive flag on every call, next to the two primitive ids.
     */
    public void getPoll(final long owner_id, final long poll_id, final boolean board, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getPoll(owner_id, poll_id, board, account, this);
            }
        };
        execute(c);
    }

    /**
     * owner_id comes before ids and poll_id after them, which is the order api.addPollVote
     * receives.
     */
    public void addPollVote(final long owner_id, final ArrayList ids, final long poll_id, final boolean is_board, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.addPollVote(owner_id, ids, poll_id, is_board, account, this);
            }
        };
        execute(c);
    }

    /**
     * All three ids are primitives, and is_board is always sent.
     */
    public void deletePollVote(final long owner_id, final long poll_id, final long answer_id, final boolean is_board, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.deletePollVote(owner_id, poll_id, answer_id, is_board, account, this);
            }
        };
        execute(c);
    }

    /**
     * answer_ids is captured by reference, offset and count are boxed, and is_board is always
     * sent.
     */
    public void getPollVoters(final long owner_id, final long poll_id, final ArrayList answer_ids, final Long offset, final Long count, final String fields, final boolean is_board, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getPollVoters(owner_id, poll_id, answer_ids, offset, count, fields, is_board, account, this);
            }
        };
        execute(c);
    }

    /**
     * answers is captured by reference. owner_id and end_date are boxed and may be null.
     */
    public void createPoll(final String question, final boolean anonymous, final boolean multiple, final Long owner_id, final Long end_date, final ArrayList answers, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.createPoll(question, anonymous, multiple, owner_id, end_date, answers, account, this);
            }
        };
        execute(c);
    }

    /**
     * answers, add_answers and edit_answers are three separate lists forwarded in that order.
     */
    public void editPoll(final long owner_id, final long poll_id, final String question, final Long end_date, final ArrayList answers, final ArrayList add_answers, final ArrayList edit_answers, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.editPoll(owner_id, poll_id, question, end_date, answers, add_answers, edit_answers, account, this);
            }
        };
        execute(c);
    }

    //friends.getLists
    //Позволяет получить список списков друзей пользователя.
    public void friendsLists(final Long uid, final boolean return_system, Callback callback, Activity activity) {
        // Calls api.getLists with the caller's uid and return_system. getLists further down calls
        // the same api method with null and false.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getLists(uid, return_system, account, this);
            }
        };
        execute(cmd);
    }

    //video.save
    public void saveVideo(final String name, final String description, final Long group_id, final String link, final String vid, final boolean wallpost, final String is_private, Callback callback, Activity activity) {
        // wallpost is a primitive and is always sent, while is_private is a String passed as
        // given.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveVideo(name, description, group_id, link, vid, wallpost, is_private, account, this);
            }
        };
        execute(cmd);
    }

    //photos.deleteAlbum
    //Удаляет альбом с фотографиями.
    public void deleteAlbum(final Long group_id, final Long album_id, Callback callback, Activity activity){
        // group_id comes before album_id here, and both are boxed.
        Command c=new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.deleteAlbum(group_id, album_id, account, this);
            }
        };
        execute(c);
    }

    //photos.getTags
    //Возвращает список отметок пользователей на фотографии.
    public void getPhotoTagsById(final Long pid, final Long oid, Callback callback, Activity activity) {
        // The order is swapped: this wrapper receives pid then oid, and it calls
        // api.getPhotoTagsById with oid then pid.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getPhotoTagsById(oid, pid, account, this);
            }
        };
        execute(c);
    }

    /**
     * The PhotoTag object is passed as is; this wrapper reads none of its fields.
     */
    public void putPhotoTag(final PhotoTag tag, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.putPhotoTag(tag, account, this);
            }
        };
        execute(c);
    }

    /**
     * offset is boxed while count, order and extended are primitives. The callback parameter is
     * declared final, though nothing here captures it.
     */
    public void getGroupTopics(final long gid, final Integer offset, final int count, final int order, final int extended, final Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getGroupTopics(gid, offset, count, order, extended, account, this);
            }
        };
        execute(c);
    }

    /**
     * comment_id is the only boxed value. The remaining paging and flag arguments are primitives
     * and always sent.
     */
    public void getGroupTopicComments(final long group_id, final long topic_id, final int offset, final int count, final int sort, final int extended, final boolean need_likes, final Long comment_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getGroupTopicComments(group_id, topic_id, offset, count, sort, extended, need_likes, comment_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * guid is a boolean here, whereas createWallComment takes a Long under the same name.
     */
    public void createGroupTopicComment(final long group_id, final long topic_id, final String message, final ArrayList attachments, final boolean guid, final Integer sticker_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createGroupTopicComment(group_id, topic_id, message, attachments, guid, sticker_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * All three ids are primitives. message and attachments are forwarded as given.
     */
    public void editGroupTopicComment(final long group_id, final long topic_id, final long comment_id, final String message, final ArrayList attachments, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editGroupTopicComment(group_id, topic_id, comment_id, message, attachments, account, this);
            }
        };
        execute(c);
    }

    /**
     * Three primitive ids and nothing else; a failed delete is reported through execute like any
     * other call.
     */
    public void deleteGroupTopicComment(final long group_id, final long topic_id, final long comment_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteGroupTopicComment(group_id, topic_id, comment_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * from_group is a primitive boolean, so it is always sent with the title and text.
     */
    public void createGroupTopic(final long group_id, final String title, final String text, final boolean from_group, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createGroupTopic(group_id, title, text, from_group, account, this);
            }
        };
        execute(c);
    }

    /**
     * Both ids are primitives, and the topic is named only by group_id and topic_id.
     */
    public void deleteGroupTopic(final long group_id, final long topic_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteGroupTopic(group_id, topic_id, account, this);
            }
        };
        execute(c);
    }

    //groups.getById
    //Возвращает информацию о заданных сообществах.
    //group_ids - идентификаторы сообществ.
    //fields -Перечисленные через запятую поля, которые необходимо получить.
    public void getGroups(final ArrayList group_ids, final String fields, Callback callback, Activity activity) {
        // group_ids is captured by reference, and fields is a single string.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getGroups(group_ids, fields, account, this);
            }
        };
        execute(c);
    }

    //groups.join
    public void joinGroup(final Long group_id, final Integer not_sure, Callback c, Activity a) {
        // not_sure is a boxed Integer and may be null.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.joinGroup(group_id, not_sure, account, this);
            }
        };
        execute(command);
    }

    //groups.leave
    //Позволяет выйти из сообщества.
    public void leaveGroup(final Long gid, Callback c, Activity a) {
        // Takes a single boxed gid. Like every wrapper, the outcome reaches the callback only
        // through execute.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.leaveGroup(gid, account, this);
            }
        };
        execute(command);
    }

    //groups.search
    //Возвращает список сообществ, содержащих в названии заданную подстроку.
    public void searchGroup(final String q, final Long city, final Long market, final String place_id, Callback c, Activity a) {
        // city and market are boxed Longs, while place_id is a String.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.searchGroup(q, city, market, place_id, account, this);
            }
        };
        execute(command);
    }

    //account.unregisterDevice
    //отменяет подписку на уведомления
    public void unregisterDevice(final String registration_id, Callback c,Activity a) {
        // registration_id is forwarded as given. This wrapper does not call getInstanceIdToken.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.unregisterDevice(registration_id, account, this);
            }
        };
        execute(command);
    }

    //notifications.get
    public void getNotifications(final String filters, final Long start_time, final Long end_time, final Integer count, final String start_from, Callback c, Activity a) {
        // start_time, end_time and count are boxed, and start_from is a String page marker passed
        // as given.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getNotifications(filters, start_time, end_time, count, start_from, account, this);
            }
        };
        execute(command);
    }

    /**
     * message_ids is captured by reference and read when run() executes.
     */
    public void getMessagesById(final ArrayList message_ids, Callback c, Activity a) {
        Command command=new Command(c, a) {
            @Override
            protected void run() throws KException {
                res=api.getMessagesById(message_ids, account, this);
            }
        };
        execute(command);
    }

    /**
     * Sends only the account, and the returned counters object is handed to the callback
     * unchanged.
     */
    public void getCounters(Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getCounters(account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed, so null paging values can be forwarded.
     */
    public void getFaveUsers(final String fields, final Integer offset, final Integer count, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getFaveUsers(fields, offset, count, account, this);
            }
        };
        execute(command);
    }

    /**
     * Passes false as the first api argument, ahead of offset and count.
     */
    public void getFavePhotos(final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getFavePhotos(false, offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * offset and count are boxed, as in the other fave listing wrappers.
     */
    public void getFaveVideos(final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getFaveVideos(offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * Same arguments as getFaveVideos, routed to a separate api method.
     */
    public void getFaveVideosNew(final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getFaveVideosNew(offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * access_key is a String here, unlike deleteVideo's long access_key.
     */
    public void faveAddVideo(final long oid, final long vid, final String access_key, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.faveAddVideo(oid, vid, access_key, account, this);
            }
        };
        execute(c);
    }

    /**
     * Both ids are primitives, and no access key is sent.
     */
    public void faveRemoveVideo(final long oid, final long vid, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.faveRemoveVideo(oid, vid, account, this);
            }
        };
        execute(c);
    }

    /**
     * Boxed offset and count forwarded unchanged.
     */
    public void getFavePosts(final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getFavePosts(offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * The callback is declared final, though only the Command constructor uses it.
     */
    public void getFavePostsNew(final Integer offset, final Integer count,final Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getFavePostsNew(offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * offset and count are boxed and forwarded unchanged.
     */
    public void getFaveLinks(final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getFaveLinks(offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * extended is a String here rather than a boolean or an Integer.
     */
    public void getFaveGroups(final String extended, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getFaveGroups(extended, offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * uids is captured by reference, and title is forwarded as given.
     */
    public void chatCreate(final ArrayList uids, final String title, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.chatCreate(uids, title, account, this);
            }
        };
        execute(c);
    }

    /**
     * chat_id is primitive, so a concrete chat is always named.
     */
    public void chatEdit(final long chat_id, final String title, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.chatEdit(chat_id, title, account, this);
            }
        };
        execute(c);
    }

    /**
     * fields is a single string forwarded as given.
     */
    public void getChatUsers(final long chat_id, final String fields, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getChatUsers(chat_id, fields, account, this);
            }
        };
        execute(c);
    }

    /**
     * Both ids are primitives, and the user is added to chat_id as given.
     */
    public void addUserToChat(final long chat_id, final long uid, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.addUserToChat(chat_id, uid, account, this);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives, mirroring addUserToChat.
     */
    public void removeUserFromChat(final long chat_id, final long uid, Callback callback,Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.removeUserFromChat(chat_id, uid, account, this);
            }
        };
        execute(c);
    }

    /**
     * admin is a primitive boolean, so every call sends an explicit role choice.
     */
    public void setChatMemberRole(final long chat_id, final long user_id, final boolean admin, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.setChatMemberRole(chat_id, user_id, admin, account, this);
            }
        };
        execute(command);
    }

    //friends.getSuggestions
    //Возвращает список пользователей, которых можно добавить в друзья.
    public void getSuggestions(final String filter, final String fields, Callback callback, Activity activity) {
        // filter and fields are strings forwarded unchanged.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getSuggestions(filter, fields, account, this);
            }
        };
        execute(c);
    }

    //groups.getMembers
    //Возвращает список участников сообщества.
    public void getGroupsMembers(final long group_id, final Integer offset, final Integer count, final String sort, final String fields, final String filter, Callback callback, Activity activity) {
        // group_id is primitive. offset and count are boxed, and sort, fields and filter are
        // strings.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getGroupsMembers(group_id, offset, count, sort, fields, filter, account, this);
            }
        };
        execute(c);
    }

    /**
     * Takes no caller values. The result stored in res is whatever api.getServerTime returns.
     */
    public void getServerTime(Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getServerTime(account, this);
            }
        };
        execute(c);
    }

    /**
     * gid, offset and count are all boxed and may be null.
     */
    public void getAudioAlbums(final Long gid,final Integer offset, final Integer count, Callback callback,Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getAudioAlbums(gid, offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * Both ids are primitive longs.
     */
    public void getPlaylistById(final long owner_id, final long album_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getPlaylistById(owner_id, album_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * target_audio is a String, and offset and count are primitive ints.
     */
    public void getAudioRecommendations(final String target_audio, final int offset, final int count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getAudioRecommendations(target_audio, offset, count, account,this);
            }
        };
        execute(c);
    }

    /**
     * only_eng is boxed and may be null, while offset and count are always sent.
     */
    public void getAudioPopular(final Integer only_eng, final int offset, final int count, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getAudioPopular(only_eng, offset, count, account, this);
            }
        };
        execute(c);
    }

    /**
     * lyrics_id is boxed and owner_id primitive.
     */
    public void getLyrics(final Long lyrics_id, final long owner_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getLyrics(lyrics_id,owner_id, account,this);
            }
        };
        execute(c);
    }

    /**
     * io_system is a primitive boolean sent on every call, and group_id is primitive.
     */
    public void getVideoAlbums(final long group_id, final Integer offset, final Integer count, final boolean io_system, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res=api.getVideoAlbums(group_id, offset, count, io_system, account, this);
            }
        };
        execute(command);
    }

    //messages.setActivity
    //Отправляет собеседнику уведомление о том, что пользователь набирает сообщение.
    public void setMessageActivity(final Long peer_id, final Long group_id, final boolean status, Callback callback, Activity activity) {
        // status is a primitive boolean, and peer_id and group_id are boxed.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.setMessageActivity(peer_id, group_id, status, account, this);
            }
        };
        execute(cmd);
    }

    //wall.edit
    //Позволяет редактировать запись на стене.
    public void editWallPost(final long owner_id, final long post_id, final String message, final ArrayList attachments, final String fbs, final String lat, final long lng, final Long publish_date, final boolean sig, final String guid, Callback callback, Activity activity) {
        // lat is a String but lng is a primitive long, so lng always carries a number.
        // publish_date is boxed and may be null.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editWallPost(owner_id, post_id, message, attachments, fbs, lat, lng, publish_date, sig, guid, account, this);
            }
        };
        execute(c);
    }

    /**
     * oid is boxed and pid primitive; caption is forwarded as given.
     */
    public void photoEdit(final Long oid, final long pid, final String caption, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photoEdit(oid, pid, caption, account, this);
            }
        };
        execute(c);
    }

    //photos.reorderPhotos
    //Позволяет переместить фотографию перед или после определенной.
    public void reorderPhotos(final long owner_id, final long photo_id, final Long before, final Long after, Callback callback, Activity activity) {
        // before and after are boxed, so the caller can leave either one null.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.reorderPhotos(owner_id, photo_id, before, after, account, this);
            }
        };
        execute(c);
    }

    //photos.reorderAlbums
    //Меняет порядок сортировки альбомов в списке альбомов
    //owner_id - идентификатор владельца альбомов.  Если группа, то указывается со знаком "-" .
    public void reorderAlbums(final long owner_id, final long album_id, final Long before, final Long after, Callback callback, Activity activity) {
        // Same before and after convention as reorderPhotos, applied to albums.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.reorderAlbums(owner_id, album_id, before, after, account, this);
            }
        };
        execute(c);
    }

    //docs.get
    //Возвращает информацию о документах текущего пользователя или сообщества.
    public void getDocs(final Long owner_id, final Long count, final Long offset, Callback callback, Activity activity) {
        // count comes before offset here, the reverse of most paging wrappers in this class.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getDocs(owner_id, count, offset, account, this);
            }
        };
        execute(cmd);
    }

    //docs.getUploadServer
    //Возвращает адрес сервера для загрузки документов.
    //type - тип документа: doc, audio_message, graffiti.
    public void docsGetUploadServer(final Long group_id, final String type, Callback callback, Activity activity) {
        // group_id is boxed and type is a String forwarded as given.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.docsGetUploadServer(group_id, type, account, this);
            }
        };
        execute(cmd);
    }

    /**
     * Adds null after file; callers cannot set that second api argument.
     */
    public void saveDoc(final String file, Callback callback, Activity activity) {
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveDoc(file, null, account, this);
            }
        };
        execute(cmd);
    }

    //docs.delete
    //Удаляет документ пользователя.
    //doc_id - идентификатор документа, который необходимо удалить.
    public void deleteDoc(final Long owner_id, final Long doc_id, Callback callback, Activity activity) {
        // Both ids are boxed and forwarded in the order owner_id, doc_id.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteDoc(owner_id, doc_id, account, this);
            }
        };
        execute(cmd);
    }

    //notifications.markAsViewed
    //Отмечает уведомления как просмотренные.
    public void markNotificationsAsViewed(Callback callback, Activity activity) {
        // No request values. A captcha during this call still opens a dialog if the activity is
        // alive.
        Command cmd = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.markNotificationsAsViewed(account, this);
            }
        };
        execute(cmd);
    }

    //newsfeed.getBanned
    public void getBanned(final boolean extended, final String fields, Callback c, Activity a) {
        // extended is a primitive boolean, and fields is forwarded as given.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getBanned(extended, fields, account, this);
            }
        };
        execute(command);
    }

    //newsfeed.addBan
    public void addBan(final Collection user_ids, final Collection group_ids, Callback c, Activity a) {
        // user_ids and group_ids may be any Collection and are captured by reference.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.addBan(user_ids, group_ids, account, this);
            }
        };
        execute(command);
    }

    //newsfeed.deleteBan
    public void deleteBan(final Collection user_ids, final Collection group_ids, Callback c, Activity a) {
        // Same argument shape as addBan, routed to the removal api method.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.deleteBan(user_ids, group_ids, account, this);
            }
        };
        execute(command);
    }

    //audio.setBroadcast
    //трансляция аудио
    public void audioSetBroadcast(final String audio, final String target_ids, Callback c, Activity a) {
        // audio and target_ids are both strings forwarded unchanged.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.audioSetBroadcast(audio, target_ids, account, this);
            }
        };
        execute(command);
    }

    /**
     * group_id is boxed, so an album can be added without naming a community.
     */
    public void addAudioAlbum(final String title, final Long group_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.addAudioAlbum(title, group_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * title comes first and is followed by two primitive ids.
     */
    public void editAudioAlbum(final String title, final long group_id, final long album_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.editAudioAlbum(title, group_id, album_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives, and the album is named by group_id and album_id.
     */
    public void deleteAudioAlbum(final long group_id, final long album_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.deleteAudioAlbum(group_id, album_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * audio_ids is an ArrayList here, whereas removeFromAudioAlbum takes a String.
     */
    public void moveToAudioAlbum(final ArrayList audio_ids, final long group_id, final long album_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.moveToAudioAlbum(audio_ids, group_id, album_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * audio_ids is a String here, unlike the list taken by moveToAudioAlbum.
     */
    public void removeFromAudioAlbum(final String audio_ids, final long group_id, final long album_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.removeFromAudioAlbum(audio_ids, group_id, album_id, account, this);
            }
        };
        execute(command);
    }

    //wall.getById
    //Возвращает список записей со стен пользователей или сообществ.
    //posts — идентификаторы записей в формате {oid}_{pid}.
    public void getWallMessage(final ArrayList posts, Callback c, Activity a) {
        // posts is a list captured by reference and read when run() executes.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getWallMessage(posts, account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and count are primitives. date is a boxed Integer, and preview_length is a String.
     */
    public void searchMessages(final String q, final Long peer_id, final int offset, final int count, final Integer date, final String preview_length, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.searchMessages(q, peer_id, offset, count, date, preview_length, account, this);
            }
        };
        execute(command);
    }

    /**
     * limit is boxed and may be null.
     */
    public void searchDialogs(final String q, final String fields, final Integer limit, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.searchDialogs(q, fields, limit, account, this);
            }
        };
        execute(command);
    }

    /**
     * ban_hash is a boxed Long forwarded next to type and source_id.
     */
    public void newsfeedUnsubscribe(final String type, final Long source_id, final Long ban_hash, Callback c, Activity a) {
        Command command=new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.newsfeedUnsubscribe(type, source_id, ban_hash, account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed Longs here.
     */
    public void getBlackList(final Long offset, final Long count, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getBlackList(offset, count, account, this);
            }
        };
        execute(command);
    }

    /**
     * owner_id is a primitive long, so a concrete owner is always sent.
     */
    public void addToBlackList(final long owner_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.addToBlackList(owner_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * Mirrors addToBlackList with the same primitive owner_id.
     */
    public void deleteFromBlackList(final long owner_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.deleteFromBlackList(owner_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * access_key is a String and is forwarded with the two primitive ids.
     */
    public void docsAdd(final long owner_id, final long doc_id, final String access_key, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.docsAdd(owner_id, doc_id, access_key, account, this);
            }
        };
        execute(command);
    }

    //newsfeed.search
    public void searchNews(final String q, final String extended, final int offset, final Long start_time, final Long end_time, final long count, final double lat, final double lon, Callback c, Activity a) {
        // lat and lon are primitive doubles, so a value is always sent for each. start_time and
        // end_time are boxed.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.searchNews(q, extended, offset, start_time, end_time, count, lat, lon, account, this);
            }
        };
        execute(command);
    }

    /**
     * oid is a String here, while start_time and end_time are primitives.
     */
    public void newsfeedGetMentions(final String oid, final long start_time, final long end_time, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.newsfeedGetMentions(oid, start_time, end_time, account, this);
            }
        };
        execute(command);
    }

    /**
     * fields is a boxed Long here rather than a String.
     */
    public void getGroupBannedUsers(final long group_id, final Long offset, final Long count, final Long fields, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getGroupBannedUsers(group_id, offset, count, fields, account, this);
            }
        };
        execute(command);
    }

    /**
     * end_date and reason are boxed, while comment_visible is a primitive boolean.
     */
    public void addGroupBanUser(final long group_id, final long user_id, final Long end_date, final Integer reason, final String comment, final boolean comment_visible, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.addGroupBanUser(group_id, user_id, end_date, reason, comment, comment_visible, account, this);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives, undoing addGroupBanUser for the same pair.
     */
    public void deleteGroupBanUser(final long group_id, final long user_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.deleteGroupBanUser(group_id, user_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * access_key is a String and is forwarded after the two primitive ids.
     */
    public void photoCopy(final long owner_id, final long photo_id, final String access_key, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photoCopy(owner_id, photo_id, access_key, account, this);
            }
        };
        execute(c);
    }

    /**
     * Sends only the account, mirroring setOnline.
     */
    public void setOffline(Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.setOffline(account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed Longs.
     */
    public void getGroupsInvites(final Long offset, final Long count, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getGroupsInvites(offset, count, account, this);
            }
        };
        execute(command);
    }

    /**
     * genre_id and no_search are boxed and may be null, and the text fields are forwarded as
     * given.
     */
    public void editAudio(final long owner_id, final long aid, final String artist, final String title, final String text, final Integer genre_id, final Integer no_search, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editAudio(owner_id, aid, artist, title, text, genre_id, no_search, account, this);
            }
        };
        execute(c);
    }

    /**
     * screen_name is forwarded without trimming or validation.
     */
    public void resolveScreenName(final String screen_name, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.resolveScreenName(screen_name, account, this);
            }
        };
        execute(command);
    }

    /**
     * No request values; the profile data returned by the api becomes res.
     */
    public void getProfileInfo(Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getProfileInfo(account, this);
            }
        };
        execute(command);
    }

    /**
     * Twelve profile fields pass through in declaration order. bdate_year and city_id are strings
     * while the other date and place values are numbers.
     */
    public void saveProfileInfo(final String first_name, final String last_name, final String screen_name, final Long sex, final Integer relation, final Integer bdate_day, final Long bdate_month, final String bdate_year, final Integer country_id, final String city_id, final Integer hometown, final Integer wall_default, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.saveProfileInfo(first_name, last_name, screen_name, sex, relation, bdate_day, bdate_month, bdate_year, country_id, city_id, hometown, wall_default, account, this);
            }
        };
        execute(command);
    }

    /**
     * extended is a primitive boolean, and type and merchant are strings.
     */
    public void getProducts(final String type, final String merchant, final boolean extended, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.getProducts(type, merchant, extended, account, this);
            }
        };
        execute(command);
    }

    /**
     * Calls api.getLists with null and false, the same api method that friendsLists calls with
     * caller values.
     */
    public void getLists(Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getLists(null, false, account, this);
            }
        };
        execute(command);
    }

    /**
     * group_id is an Integer here, unlike the Long community ids in most wrappers.
     */
    public void editVideo(final long owner_id, final Long video_id, final String name, final String desc, final String privacy, final String comment_privacy, final Integer group_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editVideo(owner_id, video_id, name, desc, privacy, comment_privacy, group_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * uid is primitive and need_sig boxed.
     */
    public void isFriend(final long uid, final Integer need_sig, Callback c,Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.isFriend(uid, need_sig, account, this);
            }
        };
        execute(command);
    }

    //execute.checkFakeProfile
    //Runs on the calling thread: true when no other photo like the profile photo is found.
    public boolean checkFakeProfile(final long uid) {
        // Built with a null callback and a null activity, so any captcha demand fails at once in
        // ShowDialogForCaptcha instead of waiting for user input.
        Command command = new Command(null, null) {
            @Override
            protected void run() throws KException {
                res = api.checkFakeProfile(uid, account, this);
            }
        };
        execute(command);
        // res is read after execute returns. Boolean.TRUE.equals yields false for a null res or
        // any non-Boolean value, so every failure path returns false.
        return Boolean.TRUE.equals(command.res);
    }

    /**
     * message_ids may be any Collection. important is a primitive boolean and is always sent.
     */
    public void messageMarkAsImportant(final Collection message_ids, final boolean important, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.messageMarkAsImportant(message_ids, important, account, this);
            }
        };
        execute(command);
    }

    /**
     * offset and filter are boxed, while count and extended are primitives.
     */
    public void searchWall(final long owner_id, final String q, final String owners_only, final Integer offset, final int count, final int extended, final Integer filter, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.searchWall(owner_id, q, owners_only, offset, count, extended, filter, account, this);
            }
        };
        execute(command);
    }

    /**
     * Sends only the account, and the result reaches the callback through execute.
     */
    public void getGames(Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getGames(account, this);
            }
        };
        execute(command);
    }

    /**
     * owner_id is boxed and may be null.
     */
    public void getStories(final Long owner_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getStories(owner_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * stories is a single string of ids forwarded as given.
     */
    public void getStoriesById(final String stories, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getStoriesById(stories, account, this);
            }
        };
        execute(command);
    }

    /**
     * reason is a primitive int and is always sent with the two ids.
     */
    public void reportPost(final long owner_id, final long post_id, final int reason, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.reportPost(owner_id, post_id, reason, account, this);
            }
        };
        execute(command);
    }

    /**
     * Same shape as reportPost, using comment_id in place of post_id.
     */
    public void reportPostComment(final long owner_id, final long comment_id, final int reason, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.reportPostComment(owner_id, comment_id, reason, account, this);
            }
        };
        execute(command);
    }

    /**
     * Besides reason, comment and search_query are strings forwarded as given.
     */
    public void reportVideo(final long owner_id, final long video_id, final int reason, final String comment, final String search_query, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.reportVideo(owner_id, video_id, reason, comment, search_query, account, this);
            }
        };
        execute(command);
    }

    /**
     * reason is a primitive int, as in the other report wrappers.
     */
    public void reportVideoComment(final long owner_id, final long comment_id, final int reason, Callback call, Activity a) {
        Command command = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.reportVideoComment(owner_id, comment_id, reason, account, this);
            }
        };
        execute(command);
    }

    /**
     * The same three-argument report shape as the other report wrappers, for photos.
     */
    public void reportPhoto(final long owner_id, final long photo_id, final int reason, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.reportPhoto(owner_id, photo_id, reason, account, this);
            }
        };
        execute(command);
    }

    /**
     * The same shape again, for photo comments.
     */
    public void reportPhotoComment(final long owner_id, final long comment_id, final int reason, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.reportPhotoComment(owner_id, comment_id, reason, account, this);
            }
        };
        execute(command);
    }

    /**
     * type and comment are strings. user_id is primitive, so a concrete user is always named.
     */
    public void reportUser(final long user_id, final String type, final String comment, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.reportUser(user_id, type, comment, account, this);
            }
        };
        execute(command);
    }

    /**
     * owner_id is boxed while photo_id and target_album_id are primitives.
     */
    public void movePhoto(final Long owner_id, final long photo_id, final long target_album_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.movePhoto(owner_id, photo_id, target_album_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * owner_id is boxed and post_id primitive.
     */
    public void pinPost(final Long owner_id, final long post_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.pinPost(owner_id, post_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * Mirrors pinPost with the same argument types.
     */
    public void unpinPost(final Long owner_id, final long post_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.unpinPost(owner_id, post_id, account, this);
            }
        };
        execute(command);
    }

    //groups.create
    //Создание сообщества
    public void createGroup(final String title, final String description, final String group_type, final Integer subtype, Callback c, Activity a) {
        // subtype is boxed and may be null.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.createGroup(title, description, group_type, subtype, account, this);
            }
        };
        execute(command);
    }

    //photos.getChatUploadServer
    //Получить адрес для загрузки главной фотографии беседы.
    public void photosGetChatUploadServer(final long chat_id, final Integer crop_x, final Integer crop_y, final Integer crop_width, Callback callback, Activity activity) {
        // The crop values are boxed Integers, so any of them can be forwarded as null.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.photosGetChatUploadServer(chat_id, crop_x, crop_y, crop_width, account, this);
            }
        };
        execute(c);
    }

    //messages.setChatPhoto
    //Позволяет изменить фотографию беседы.
    public void setChatPhoto(final String file, Callback c, Activity a) {
        // file is forwarded as given; this wrapper does not read it.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.setChatPhoto(file, account, this);
            }
        };
        execute(command);
    }

    //messages.deleteChatPhoto
    //Позволяет удалить фотографию беседы.
    public void deleteChatPhoto(final long chat_id, Callback callback, Activity activity) {
        // chat_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteChatPhoto(chat_id, account, this);
            }
        };
        execute(c);
    }

    //messages.getChat
    //Возвращает информацию о беседе.
    public void getChat(final long chat_id, final String fields, Callback callback, Activity activity) {
        // fields is forwarded as given, together with the primitive chat_id.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getChat(chat_id, fields, account, this);
            }
        };
        execute(c);
    }

    //groups.invite
    public void groupsInvite(final long group_id, final ArrayList user_ids, Callback c, Activity a) {
        // user_ids is captured by reference and read when run() executes.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.groupsInvite(group_id, user_ids, account, this);
            }
        };
        execute(command);
    }

    //stats.get
    public void getStats(final Long group_id, final Long app_id, final Long date_from, final Long date_to, Callback c, Activity a) {
        // All four values are boxed Longs, so any of them can be null.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getStats(group_id, app_id, date_from, date_to, account, this);
            }
        };
        execute(command);
    }

    /**
     * group_id is primitive. The returned settings become res.
     */
    public void getGroupSettings(final long group_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getGroupSettings(group_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * The GroupSettings object is passed as is; this wrapper reads none of its fields.
     */
    public void editGroupSettings(final long group_id, final GroupSettings settings, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.editGroupSettings(group_id, settings, account, this);
            }
        };
        execute(command);
    }

    //groups.getRequests
    //Возвращает список заявок на вступление в сообщество.
    public void getRequestsGroups(final long group_id, final String fields, final Integer offset, final Integer count, Callback c, Activity a) {
        // offset and count are boxed and fields is a String.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getRequestsGroups(group_id, fields, offset, count, account, this);
            }
        };
        execute(command);
    }

    //groups.approveRequest
    //Одобрение заявки пользователя на вступление в группу.
    public void groupsApproveRequest(final long group_id, final long user_id, Callback c, Activity a) {
        // Both ids are primitive longs.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.groupsApproveRequest(group_id, user_id, account, this);
            }
        };
        execute(command);
    }

    //groups.removeUser
    //Удаляет пользователя из группы.
    public void groupsRemoveUser(final long group_id, final long user_id, Callback callback, Activity activity) {
        // Both ids are primitives. removeUserFromGroup further down takes the same pair of ids but
        // calls a different api method.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.groupsRemoveUser(group_id, user_id, account, this);
            }
        };
        execute(c);
    }

    //groups.editManager
    //Позволяет назначить руководителей сообщества.
    //уровень admin editor moderator
    public void groupsEditManager(final long group_id, final long user_id, final String level, final Integer role, final String title, final String phone, final String email, Callback c, Activity a) {
        // role is boxed. level, title, phone and email are strings forwarded as given.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.groupsEditManager(group_id, user_id, level, role, title, phone, email, account, this);
            }
        };
        execute(command);
    }

    //video.getAlbumsByVideo
    //Возвращает альбомы, в которых находится видеоролик.
    //owner_id - идентификатор владельца видеозаписи.
    //video_id - идентификатор видеозаписи.
    //target_id - id пользователя или сообщества, который добавил видеозапись в свой альбом
    public void getAlbumsByVideo(final long owner_id, final Long video_id, final Long target_id, Callback c, Activity a) {
        // video_id and target_id are boxed, while owner_id is primitive.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getAlbumsByVideo(owner_id, video_id, target_id, account, this);
            }
        };
        execute(command);
    }

    //video.removeFromAlbum
    //Удаляет видеозапись из альбома.
    //owner_id - идентификатор владельца видеозаписи.
    //video_id - идентификатор видеозаписи.
    //album_id - идентификатор видеоальбома, из которого видеозапись будет удалена.
    //target_id - идентификатор сообщества, из которого видеозапись будет удалена.
    public void removeVideoFromAlbum(final long owner_id, final long video_id, final Long album_id, final Long target_id, Callback c, Activity a) {
        // album_id and target_id are boxed, so either one can be forwarded as null.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.removeVideoFromAlbum(owner_id, video_id, album_id, target_id, account, this);
            }
        };
        execute(command);
    }

    //friends.edit
    //Редактирует списки, в которых состоит пользователь.
    public void friendsEdit(final long uid, final Collection add_list_ids, Callback c, Activity a) {
        // add_list_ids may be any Collection.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.friendsEdit(uid,add_list_ids, account, this);
            }
        };
        execute(command);
    }

    //gifts.get
    //Возвращает список подарков пользователя.
    //user_id - идентификатор пользователя.
    //offset - смещение, необходимое для выборки определенного подмножества подарков.
    //count - количество подарков, которое необходимо вернуть.
    public void getGifts(final Long user_id, final Long offset, final Long count, Callback c, Activity a) {
        // All three values are boxed Longs.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getGifts(user_id, offset, count, account, this);
            }
        };
        execute(command);
    }

    //fave.addPage
    //Добавляет пользователя или группу в закладки.
    //user_id - идентификатор пользователя, который нужно добавить в закладки.
    //group_id - идентификатор группы, которую нужно добавить в закладки.
    public void faveAddPage(final Long user_id, final Long group_id, Callback c, Activity a) {
        // user_id and group_id are both boxed; this wrapper does not check which one is set.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.faveAddPage(user_id, group_id, account, this);
            }
        };
        execute(command);
    }

    //fave.removePage
    //Удаляет пользователя или группу из закладок.
    //user_id - идентификатор пользователя, которого нужно удалить из закладок.
    //group_id - идентификатор группы, которую нужно удалить из закладок.
    public void faveRemovePage(final Long user_id, final Long group_id, Callback c, Activity a) {
        // Mirrors faveAddPage with the same two boxed ids.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.faveRemovePage(user_id, group_id, account, this);
            }
        };
        execute(command);
    }

    //fave.addLink
    //Добавляет ссылку в закладки текущего пользователя.
    //link_url - адрес, который нужно добавить в закладки.
    public void faveAddLink(final String link_url, Callback c, Activity a) {
        // link_url is forwarded without validation.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.faveAddLink(link_url, account, this);
            }
        };
        execute(command);
    }

    //fave.removeLink
    //Удаляет ссылку из закладок текущего пользователя.
    //link_url - адрес, который нужно удалить из закладок.
    public void faveRemoveLink(final String link_url, Callback callback, Activity activity) {
        // Mirrors faveAddLink and sends the same single string.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.faveRemoveLink(link_url, account, this);
            }
        };
        execute(c);
    }

    //video.addToAlbum
    //Позволяет добавить видеозапись в альбом.
    //album_id - идентификатор видеоальбома, в который необходимо добавить видеозапись.
    //video_id - идентификатор видеозаписи.
    public void videoAddToAlbum(final Long group_id, final long album_id,final  long video_id, final long user_id, Callback callback, Activity activity) {
        // group_id is boxed while the other three ids are primitives.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.videoAddToAlbum(group_id, album_id, video_id, user_id, account, this);
            }
        };
        execute(c);
    }

    //video.addAlbum
    public void addVideoAlbum(final Long group_id, final String title, final String privacy, Callback callback, Activity activity) {
        // group_id is boxed, and title and privacy are strings.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addVideoAlbum(group_id, title, privacy, account, this);
            }
        };
        execute(c);
    }

    //video.editAlbum
    public void editVideoAlbum(final long user_id, final Long album_id, final String title, final String privacy, Callback callback, Activity activity) {
        // album_id is boxed while user_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editVideoAlbum(user_id, album_id, title, privacy, account, this);
            }
        };
        execute(c);
    }

    //video.deleteAlbum
    //удаляет видеоальбом
    public void deleteVideoAlbum(final long user_id, final Long album_id, Callback callback, Activity activity) {
        // Same id types as editVideoAlbum.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteVideoAlbum(user_id, album_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * photo is a boxed Long and may be null.
     */
    public void makeMainProfilePhoto(final Long photo, Callback c,Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.makeMainProfilePhoto(photo, account, this);
            }
        };
        execute(command);
    }

    //возвращает количество записей на стене
    public void getWallCount(final long user_id, final boolean only_from_channel, Callback callback, Activity activity) {
        // only_from_channel is a primitive boolean and is always sent.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.getWallCount(user_id,only_from_channel,account,this);
            }
        };
        execute(c);
    }

    //возвращает количество заметок
    public void getWallNotesCount(final long user_id,Callback callback, Activity activity) {
        // user_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getWallNotesCount(user_id,account,this);
            }
        };
        execute(c);
    }

    //account.changePassword
    //Изменяет текущий пароль пользователя.
    public void changePassword(final String old_pswd, final String new_pswd, final String sid, final String code, Callback callback, Activity activity) {
        // All four values are strings forwarded unchanged.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.changePassword(old_pswd, new_pswd, sid, code, account, this);
            }
        };
        execute(c);
    }

    //account.getPrivacySettings
    //Получает настройки приватности для текущего пользователя.
    public void getPrivacySettings(Callback callback, Activity activity) {
        // No request values. A failure follows the error routing in execute.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getPrivacySettings(account, this);
            }
        };
        execute(c);
    }

    //account.setPrivacy
    //Установить настройки приватности для текущего пользователя.
    public void setPrivacySettings(final String key, final String value, Callback callback, Activity activity) {
        // key and value are strings forwarded as given.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.setPrivacySettings(key, value, account, this);
            }
        };
        execute(c);
    }

    //Редактирование ссылки сообщества
    public void editGroupLink(final long group_id, final long link_id, final String answer, Callback callback, Activity activity) {
        // answer is a String forwarded with the two primitive ids.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editGroupLink(group_id, link_id, answer, account, this);
            }
        };
        execute(c);
    }

    //удаление ссылки сообщества
    public void deleteGroupLink(final long group_id, final long link_id, Callback callback, Activity activity) {
        // Both ids are primitive longs.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteGroupLink(group_id, link_id, account, this);
            }
        };
        execute(c);
    }

    //добавление ссылки сообщества
    public void addGroupLink(final long group_id, final String link, final String name, Callback callback, Activity activity) {
        // link and name are strings, and group_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addGroupLink(group_id, link, name, account, this);
            }
        };
        execute(c);
    }

    /**
     * count is a primitive int and filter a String.
     */
    public void deleteLastWallPosts(final long user_id, final int count, final String filter, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteLastWallPosts(user_id, count, filter, account, this);
            }
        };
        execute(c);
    }

    //photos.getNewTags
    //Возвращает список отметок пользователей на фотографиях.
    public void getNewPhotoTags(final Integer offset, final Integer count, Callback callback, Activity activity) {
        // offset and count are boxed Integers.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getNewPhotoTags(offset, count, account, this);
            }
        };
        execute(c);
    }

    //photos.confirmTag
    //Подтверждает отметку на фотографии.
    public void confirmPhotoTag(final Long owner_id, final long photo_id, final long tag_id, Callback callback, Activity activity) {
        // owner_id is boxed while photo_id and tag_id are primitives.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.confirmPhotoTag(owner_id, photo_id, tag_id, account, this);
            }
        };
        execute(c);
    }

    //photos.removeTag
    //Удаляет отметку на фотографии.
    public void removePhotoTag(final Long owner_id, final long photo_id, final long tag_id, Callback callback, Activity activity) {
        // Same id types as confirmPhotoTag.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.removePhotoTag(owner_id, photo_id, tag_id, account, this);
            }
        };
        execute(c);
    }

    //удаляет последние комментарии пользователя к записи на стене
    public void deleteRecentWallComments(final long owner_id,final long post_id, Callback callback, Activity activity) {
        // Both ids are primitives and nothing else is sent.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteRecentWallComments(owner_id, post_id, account, this);
            }
        };
        execute(c);
    }

    //Удаляет последние комментарии в обсуждении
    public void deleteRecentTopicComments(final long group_id, final long topic_id, Callback callback, Activity activity) {
        // The same two-id shape as deleteRecentWallComments, for a topic.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteRecentTopicComments(group_id, topic_id, account, this);
            }
        };
        execute(c);
    }

    //market.getAlbums
    //Returns a list of market albums created in a community.
    public void getMarketAlbums(final long group_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        // offset and count are boxed and group_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMarketAlbums(group_id, offset, count, account, this);
            }
        };
        execute(c);
    }

    //market.get
    //Returns items list for a community.
    public void getMarketItems(final long group_id, final Long album_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        // album_id is boxed, so the whole community can be queried without naming an album.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMarketItems(group_id, album_id, offset, count, account, this);
            }
        };
        execute(c);
    }

    //market.getComments
    //Возвращает список комментариев к товару.
    public void getMarketComments(final Long owner_id, final Long item_id, final int offset, final int count, final Long comment_id, Callback callback, Activity activity) {
        // offset and count are primitives and comment_id is boxed.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMarketComments(owner_id, item_id, offset, count, comment_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * from_group is a primitive boolean, and sticker_id is boxed.
     */
    public void createMarketComment(final Long owner_id, final Long post_id, final String message, final Long reply_to_comment, final ArrayList attachments, final boolean from_group, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.createMarketComment(owner_id, post_id, message, reply_to_comment, attachments, from_group, sticker_id, account, this);
            }
        };
        execute(command);
    }

    //Удаляет комментарий к товару.
    public void deleteMarketComment(final Long owner_id, final long cid, Callback callback, Activity activity) {
        // owner_id is boxed and cid is primitive.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteMarketComment(owner_id, cid, account, this);
            }
        };
        execute(command);
    }

    /**
     * reason is a primitive int, as in the other report wrappers.
     */
    public void reportMarketComment(final long owner_id, final long comment_id, final int reason, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.reportMarketComment(owner_id, comment_id, reason, account, this);
            }
        };
        execute(c);
    }

    //market.editComment
    //Редактирует комментарий к товару.
    public void editMarketComment(final long owner_id, final Long comment_id, final String message, final ArrayList attachments, Callback callback, Activity activity) {
        // comment_id is boxed and owner_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editMarketComment(owner_id, comment_id, message, attachments, account, this);
            }
        };
        execute(c);
    }

    //Returns information about market items by their ids
    public void getMarketItem(final String item_ids, Callback callback, Activity activity) {
        // item_ids is a single string forwarded as given.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMarketItem(item_ids, account, this);
            }
        };
        execute(c);
    }

    //market.getCategories
    //Returns a list of market categories.
    public void getMarketCategories(Callback callback, Activity activity) {
        // Passes the fixed values 0 and 0 to the api; callers cannot change them.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getMarketCategories(0,0,account, this);
            }
        };
        execute(c);
    }

    //market.add
    public void addMarket(final long owner_id, final String name, final String desc, final long category, final long price, final Double old_price, final ArrayList photos, Callback callback, Activity activity) {
        // Adds the fixed values 0 and 0 after photos. price is a primitive long, while old_price
        // is a boxed Double.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addMarket(owner_id, name, desc, category, price, old_price, photos, 0, 0, account, this);
            }
        };
        execute(c);
    }

    //market.edit
    public void editMarket(final long owner_id, final long item_id, final String name, final String desc, final long category, final Long price, final Double old_price, final ArrayList photos, Callback callback, Activity activity) {
        // price is a boxed Long here, unlike the primitive price in addMarket.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editMarket(owner_id, item_id, name, desc, category, price, old_price, photos, account, this);
            }
        };
        execute(c);
    }

    //market.delete
    public void deleteMarket(final long owner_id, final long item_id, Callback callback, Activity activity) {
        // Both ids are primitive longs.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteMarket(owner_id, item_id, account, this);
            }
        };
        execute(c);
    }

    //market.addToAlbum
    public void addMarketToAlbum(final long owner_id, final long item_id, final ArrayList album_id, Callback callback, Activity activity) {
        // album_id is a list of album ids, captured by reference.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addMarketToAlbum(owner_id, item_id, album_id, account,this);
            }
        };
        execute(c);
    }

    //market.removeFromAlbum
    public void removeMarketFromAlbum(final long owner_id, final long item_id, final ArrayList album_id, Callback callback, Activity activity) {
        // Mirrors addMarketToAlbum with the same list argument.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.removeMarketFromAlbum(owner_id, item_id, album_id, account,this);
            }
        };
        execute(c);
    }

    //market.addAlbum
    public void addMarketAlbum(final long owner_id, final String name, final Long photo_id, Callback callback, Activity activity) {
        // photo_id is boxed and may be null.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.addMarketAlbum(owner_id, name, photo_id, account, this);
            }
        };
        execute(c);
    }

    //market.editAlbum
    public void editMarketAlbum(final long owner_id, final long album_id, final String name, final Long photo_id, Callback callback, Activity activity) {
        // Same as addMarketAlbum plus a primitive album_id.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editMarketAlbum(owner_id, album_id, name, photo_id, account, this);
            }
        };
        execute(c);
    }

    //market.deleteAlbum
    //удаляет подборку товаров
    public void deleteMarketAlbum(final long owner_id, final long album_id, Callback callback, Activity activity) {
        // Both ids are primitives.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteMarketAlbum(owner_id, album_id, account, this);
            }
        };
        execute(c);
    }

    //photos.getMarketUploadServer
    //Returns the server address for market photo upload.
    public void marketGetPhotoUploadServer(final long group_id, final Integer main_photo, Callback callback, Activity activity) {
        // main_photo is a boxed Integer and may be null.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.marketGetPhotoUploadServer(group_id, main_photo, account, this);
            }
        };
        execute(c);
    }

    //Saves market photos after successful uploading.
    //photos.saveMarketPhoto
    public void saveMarketPhoto(final long group_id, final String photo, final String server, final String hash, Callback callback, Activity activity) {
        // Adds null after hash; callers cannot set that api argument.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveMarketPhoto(group_id, photo, server, hash, null, account, this);
            }
        };
        execute(c);
    }

    //photos.getMarketAlbumUploadServer
    //Returns the server address for market album photo upload.
    public void marketAlbumGetPhotoUploadServer(final long group_id, Callback callback, Activity activity) {
        // group_id is primitive and is the only caller value.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.marketAlbumGetPhotoUploadServer(group_id, account, this);
            }
        };
        execute(c);
    }

    //Saves market album photos after successful uploading.
    //photos.saveMarketAlbumPhoto
    public void saveMarketAlbumPhoto(final long group_id, final String photo, final String server, final String hash, Callback callback, Activity activity) {
        // Unlike saveMarketPhoto, no extra null is added after hash.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.saveMarketAlbumPhoto(group_id, photo, server, hash, account, this);
            }
        };
        execute(c);
    }

    //docs.search
    //Осуществляет поиск документов.
    public void searchDocs(final String q, final Integer count, final Integer offset, Callback callback, Activity activity) {
        // count comes before offset, as in getDocs, and both are boxed.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.searchDocs(q, count, offset, account, this);
            }
        };
        execute(c);
    }

    //photos.getAllComments
    public void getAlbumComments(final Long album_id, final Long owner_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        // All four values are boxed, with album_id first and owner_id second.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getAlbumComments(album_id, owner_id, offset, count, account, this);
            }
        };
        execute(c);
    }

    //docs.edit
    public void editDoc(final long owner_id, final long doc_id, final String title, final String tags, Callback callback, Activity activity) {
        // title and tags are strings forwarded with the two primitive ids.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.editDoc(owner_id, doc_id, title, tags, account, this);
            }
        };
        execute(c);
    }

    /**
     * page_id is boxed and page_type is a String.
     */
    public void getPageUrl(final long owner_id, final Long page_id, final String page_type, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getPageUrl(owner_id, page_id, page_type, account, this);
            }
        };
        execute(c);
    }

    //messages.getUnreadDialogsCount
    //Получить количество диалогов с непрочитанными сообщениями.
    public void getUnreadDialogsCount(Callback callback, Activity activity) {
        // Sends only the account, and the count returned by the api becomes res.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getUnreadDialogsCount(account, this);
            }
        };
        execute(c);
    }

    //newsfeed.ignoreItem
    public void ignoreItem(final String type, final long owner_id, final long item_id, Callback callback, Activity activity) {
        // type is a String, and both ids are primitives.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.ignoreItem(type, owner_id, item_id, account, this);
            }
        };
        execute(c);
    }

    //ads.reportAd
    public void reportAd(final String campaign_id, final String ad_id, Callback callback, Activity activity) {
        // Both ids are strings here.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.reportAd(campaign_id, ad_id, account, this);
            }
        };
        execute(c);
    }

    //ads.ignoreAd
    public void ignoreAd(final String ad_id, final boolean ignore, Callback callback, Activity activity) {
        // ignore is a primitive boolean and is always sent.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.ignoreAd(ad_id, ignore, account,this);
            }
        };
        execute(c);
    }

    //получение информации по id документов
    //docs.getById
    public void getDocsById(final String docs, Callback callback, Activity activity) {
        // docs is a single string forwarded as given.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getDocsById(docs, account, this);
            }
        };
        execute(c);
    }

    /**
     * Same id types as groupsRemoveUser, routed to a separate api method.
     */
    public void removeUserFromGroup(final long group_id, final long user_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.removeUserFromGroup(group_id, user_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * by is a primitive int and offset a primitive long.
     */
    public void getWallOffsetByDate(final long owner_id, final long offset, final int by, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getWallOffsetByDate(owner_id, offset, by, account,this);
            }
        };
        execute(c);
    }

    //audio.reorder
    public void audioReorder(final long owner_id, final long audio_id, final Long after, final Long before, final Long album_id, Callback callback, Activity activity) {
        // after comes before before in this wrapper, the reverse of reorderPhotos. Both are boxed,
        // as is album_id.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.audioReorder(owner_id, audio_id, after, before, album_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * No request values; the returned keywords become res.
     */
    public void getStickersKeywords(Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getStickersKeywords(account, this);
            }
        };
        execute(c);
    }

    /**
     * group_id is primitive.
     */
    public void denyMessagesFromGroup(final long group_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.denyMessagesFromGroup(group_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * Mirrors denyMessagesFromGroup and calls the matching api method.
     */
    public void allowMessagesFromGroup(final long group_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.allowMessagesFromGroup(group_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * user_ids and peer_ids are two separate lists captured by reference.
     */
    public void deleteDialogs(final ArrayList user_ids, final ArrayList peer_ids, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deleteDialogs(user_ids, peer_ids, account, this);
            }
        };
        execute(c);
    }

    /**
     * photo_ids is captured by reference and read when run() executes.
     */
    public void deletePhotos(final ArrayList photo_ids, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.deletePhotos(photo_ids, account, this);
            }
        };
        execute(c);
    }

    /**
     * group_id is primitive and is forwarded after the list.
     */
    public void movePhotos(final ArrayList photo_ids, final long group_id, Callback callback, Activity activity) {
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.movePhotos(photo_ids, group_id, account, this);
            }
        };
        execute(c);
    }

    /**
     * gids is captured by reference.
     */
    public void deleteGroups(final ArrayList gids, Callback call, Activity a) {
        Command c = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.deleteGroups(gids, account, this);
            }
        };
        execute(c);
    }

    /**
     * owner_id is primitive and follows the list.
     */
    public void deleteAudios(final ArrayList audios, final long owner_id, Callback call, Activity a) {
        Command c = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.deleteAudios(audios, owner_id, account,this);
            }
        };
        execute(c);
    }

    /**
     * title is a String forwarded with the two primitive ids.
     */
    public void editTopic(final long group_id, final long topic_id, final String title, Callback call, Activity a) {
        Command c = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.editTopic(group_id, topic_id, title, account, this);
            }
        };
        execute(c);
    }

    /**
     * Both ids are primitives.
     */
    public void closeTopic(final long group_id, final long topic_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.closeTopic(group_id, topic_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * Mirrors closeTopic with the same ids.
     */
    public void openTopic(final long group_id, final long topic_id, Callback c, Activity a) {
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.openTopic(group_id, topic_id, account, this);
            }
        };
        execute(command);
    }

    //board.fixTopic
    //Закрепить обсуждение.
    public void fixTopic(final long group_id, final long topic_id, Callback c, Activity a) {
        // Both ids are primitives and nothing else is sent.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.fixTopic(group_id, topic_id, account, this);
            }
        };
        execute(command);
    }

    //board.unfixTopic
    //Открепить обсуждение.
    public void unfixTopic(final long group_id, final long topic_id, Callback c, Activity a) {
        // Mirrors fixTopic.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.unfixTopic(group_id, topic_id, account, this);
            }
        };
        execute(command);
    }

    /**
     * message_id and peer_id are primitives, and attachments is captured by reference.
     */
    public void editMessage(final long message_id, final String message, final long peer_id, final ArrayList attachments, Callback call, Activity a) {
        Command c = new Command(call, a) {
            @Override
            protected void run() throws KException {
                res = api.editMessage(message_id, message, peer_id, attachments, account, this);
            }
        };
        // show_captcha is set before execute, so a captcha error fails this edit through
        // reportError and never opens a dialog.
        c.show_captcha = false;
        execute(c);
    }

    //audio.followPlaylist
    //Подписаться на плейлист
    public void audioFollowPlaylist(final long owner_id, final long playlist_id, final String access_key, Callback c, Activity a) {
        // access_key is a String forwarded with the two primitive ids.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.audioFollowPlaylist(owner_id, playlist_id, access_key, account, this);
            }
        };
        // As with editMessage, a captcha error is reported as a failure and shows no dialog.
        command.show_captcha = false;
        execute(command);
    }

    //stories.delete
    //Deletes the current user's story.
    public void deleteStory(final long owner_id, final long story_id, Callback callback, Activity activity)
    {
        // Both ids are primitive longs.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.deleteStory(owner_id,story_id, account,this);
            }
        };
        execute(c);
    }

    //stories.getViewers
    //Returns the list of story viewers
    public void storiesGetViewers(final long story_id, final long owner_id, Callback callback, Activity activity)
    {
        // Passes the fixed value 1 after owner_id; callers cannot change it.
        Command c = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res=api.storiesGetViewers(story_id, owner_id, 1, account,this);
            }
        };
        execute(c);
    }

    //messages.pin
    // Pin a message.
    public void messagesPin(final long peer_id, final long message_id, Callback callback, Activity activity)
    {
        // run() is public in this Command; execute calls it the same way as the protected
        // overrides.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.messagesPin(peer_id,message_id,account,this);
            }
        };
        execute(c);
    }

    //messages.unpin
    // Unpin a message.
    public void messagesUnpin(final long peer_id, Callback callback, Activity activity)
    {
        // Takes only the primitive peer_id.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.messagesUnpin(peer_id,account,this);
            }
        };
        execute(c);
    }

    //messages.getChatPreview
    //Allows to receive chat preview by the invitation link.
    public void messagesGetChatPreview(final String link, Callback callback, Activity activity)
    {
        // link is forwarded without validation.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.messagesGetChatPreview(link,account,this);
            }
        };
        execute(c);
    }

    //messages.joinChatByInviteLink
    // Allows to connect to the chat by the invitation link.
    public void messagesJoinChatByInviteLink(final String link, Callback callback, Activity activity)
    {
        // Takes the same single link argument as messagesGetChatPreview but calls the join api
        // method.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.messagesJoinChatByInviteLink(link,account,this);
            }
        };
        execute(c);
    }

    //wall.closeComments
    // Hides post comments under given post.
    public void wallCloseComments(final long owner_id, final long post_id, Callback callback, Activity activity)
    {
        // Both ids are primitives.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.wallCloseComments(owner_id,post_id,account,this);
            }
        };
        execute(c);
    }

    //wall.openComments
    // Unhides post comments under given post.
    public void wallOpenComments(final long owner_id, final long post_id, Callback callback, Activity activity)
    {
        // Mirrors wallCloseComments with the same ids.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.wallOpenComments(owner_id,post_id,account,this);
            }
        };
        execute(c);
    }

    //podcasts.get
    // returns podcasts
    public void getPodcasts(final long owner_id, final Long offset, final Long count, Callback callback, Activity activity)
    {
        // offset and count are boxed, and owner_id is primitive.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException {
                res=api.getPodcasts(owner_id,offset,count,account,this);
            }
        };
        execute(c);
    }

    //audio.subscribeToQueue
    public void audioSubscribeToQueue(Callback callback, Activity activity)
    {
        // Passes null and null to the api; callers cannot set either value.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException
            {
                res=api.audioSubscribeToQueue(null,null,account,this);
            }
        };
        execute(c);
    }

    //audio.sendStartEvent
    public void audioSendStartEvent(final String event,final String id, Callback callback, Activity activity)
    {
        // event and id are strings forwarded as given.
        Command c = new Command(callback, activity) {
            @Override
            public void run() throws KException
            {
                res=api.audioSendStartEvent(event,id,account,this);
            }
        };
        execute(c);
    }

    //messages.getInviteLink
    // Получить ссылку на приглашение в чат
    public void getInviteLinkForChat(final long chat_id, Callback c, Activity a) {
        // chat_id is primitive.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getInviteLinkForChat(chat_id, account, this);
            }
        };
        execute(command);
    }

    //wall.postToArchive
    // Moves wall post to archive.
    public void archiveWallPost(final long post_id, Callback c, Activity a)
    {
        // Only post_id is sent; this wrapper passes no owner id.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.archiveWallPost(post_id, account, this);
            }
        };
        execute(command);
    }

    //wall.postFromArchive
    // Returns post from archive to wall.
    public void revealWallPost(final long post_id, Callback c, Activity a) {
        // Mirrors archiveWallPost and sends the same single post_id.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.revealWallPost(post_id, account, this);
            }
        };
        execute(command);
    }

    //database.getUniversities
    //Возвращает список университетов.
    public void getUniversities(final int country, Callback c, Activity a) {
        // country is a primitive int, so a value is always sent.
        Command command = new Command(c, a) {
            @Override
            protected void run() throws KException {
                res = api.getUniversities(country, account, this);
            }
        };
        execute(command);
    }

    /** A Callback with no activity to show errors on. */
    public static class CallbackApi extends Callback {
    }

    //messages.getImportantMessages
    public void getImportantMessages(final int offset, final int count, Callback callback, Activity activity) {
        // offset and count are primitive ints, so paging values are always sent.
        Command command = new Command(callback, activity) {
            @Override
            protected void run() throws KException {
                res = api.getImportantMessages(offset, count, account, this);
            }
        };
        execute(command);
    }
}
