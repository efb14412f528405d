/*
 * Runs one search at a time for the kind held in type and shows the result in a single ListView.
 * onCreate reads the starting extras, wires the search box, button, filters and spinner, then
 * calls onSearch. onSearch either shows saved history for an empty query or records the query and
 * runs search on a new thread. The callback built for that request displays the result on the UI
 * thread only if the kind has not changed meanwhile. display picks an adapter per kind, and
 * itemClick either opens the tapped item or, in pick mode, returns its ids to the caller.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.DownloadManagerHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import su.ynd.kate81.R;

/**
 * Global search: people (with SearchParamsActivity's filters), communities, news and hashtags,
 * audio, video, docs and messages, chosen with the spinner; past queries show while the box is
 * empty. Starters may fix the kind with an extra (search_user, search_news, search_messages,
 * search_dialogs, mentions) and ask for a pick (select_user, select_audio, select_video), which a
 * tap returns with RESULT_OK.
 */
public class SearchActivity extends BaseActivity {
    /**
     * The values match the positions in R.array.search_types, since the spinner stores its
     * position straight into type.
     */
    private static final int PEOPLE = 0, GROUPS = 1, NEWS = 2, AUDIO = 3, VIDEO = 4, DOCS = 5, MESSAGES = 6, DIALOGS = 7, MENTIONS = 8;

    private int type = PEOPLE;
    /**
     * Pick mode: a tap returns the item to the caller instead of opening it.
     */
    private boolean select;
    private long members_for_group;
    private long peer_id;
    private Bundle params = new Bundle();
    private EditText tb_search;
    private Button btn_params;
    private ListView lv_search_list;
    /**
     * Raw results of the last display; list positions index into it, so it must line up with what
     * the adapter shows.
     */
    private ArrayList items = new ArrayList();
    /**
     * Loaded lazily from preferences by getHistory, newest first.
     */
    private ArrayList<String> history;
    private SearchedNewsAdapter news_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.search_activity);
        setHeaderTitle(R.string.label_menu_search);
        Intent intent = getIntent();
        // An extra that sets the kind hides the spinner; with no such extra the spinner shows
        // unless search_user is set, which keeps PEOPLE.
        boolean fixed = true;
        if (intent.getBooleanExtra("com.elvaza.kate.search_news", false))
            type = NEWS;
        else if (intent.getBooleanExtra("com.elvaza.kate.search_messages", false))
            type = MESSAGES;
        else if (intent.getBooleanExtra("search_dialogs", false))
            type = DIALOGS;
        else if (intent.getBooleanExtra("mentions", false))
            type = MENTIONS;
        else if (intent.getBooleanExtra("com.elvaza.kate.select_audio", false))
            type = AUDIO;
        else if (intent.getBooleanExtra("com.elvaza.kate.select_video", false))
            type = VIDEO;
        else
            fixed = intent.getBooleanExtra("com.elvaza.kate.search_user", false);
        // Audio and video started through their extras are always pick mode; people are only when
        // select_user is set.
        select = intent.getBooleanExtra("com.elvaza.kate.select_user", false) || type == AUDIO || type == VIDEO;
        // 0 means no community filter, and search then passes null.
        members_for_group = intent.getLongExtra("com.elvaza.kate.members_for_group", 0);
        peer_id = intent.getLongExtra("com.elvaza.kate.peer_id", 0);
        if (type == MENTIONS)
            setHeaderTitle(R.string.mentions);

        tb_search = findViewById(R.id.tb_search);
        tb_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;
            onSearch();
            return true;
        });
        findViewById(R.id.btn_search).setOnClickListener(v -> onSearch());
        btn_params = findViewById(R.id.btn_params);
        // Request code 1 is the one onActivityResult checks; the current filters go along so the
        // form opens filled in.
        btn_params.setOnClickListener(v -> startActivityForResult(new Intent(this, SearchParamsActivity.class).putExtras(params), 1));
        btn_params.setVisibility(type == PEOPLE ? View.VISIBLE : View.GONE);
        lv_search_list = findViewById(R.id.lv_search_list);
        lv_search_list.setOnItemClickListener(itemClick);

        Spinner sp_type = findViewById(R.id.sp_type);
        if (fixed) {
            sp_type.setVisibility(View.GONE);
        } else {
            ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(this, R.array.search_types, android.R.layout.simple_spinner_item);
            types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_type.setAdapter(types);
            sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner can report a selection equal to type, such as its initial one;
                    // no second search starts then.
                    if (type == position)
                        return;
                    type = position;
                    btn_params.setVisibility(type == PEOPLE ? View.VISIBLE : View.GONE);
                    onSearch();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        String hashtag = intent.getStringExtra("com.elvaza.kate.hashtag");
        if (hashtag != null) {
            tb_search.setText(hashtag);
            tb_search.setSelection(hashtag.length());
        }
        // A prefilled hashtag is searched at once; an empty box shows history instead, except for
        // MENTIONS.
        onSearch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // The returned extras replace all filters at once.
            params = data.getExtras();
            String label = data.getStringExtra("com.elvaza.kate.label_for_button");
            btn_params.setText(label != null ? label : getString(R.string.label_search_parameters));
            onSearch();
        }
    }

    @Override
    protected void onRefreshButton() {
        onSearch();
    }

    private void onSearch() {
        final String q = tb_search.getText().toString().trim();
        // MENTIONS searches even with an empty query and never touches history.
        if (q.length() == 0 && type != MENTIONS) {
            showHistory();
            return;
        }
        if (type != MENTIONS)
            addToHistory(q);
        showProgressBar(true);
        // The kind at request time, later compared with type to drop stale results.
        final int request_type = type;
        new Thread(() -> search(q, request_type)).start();
    }

    private void search(String q, int request_type) {
        Callback callback = callback(request_type);
        switch (request_type) {
            case PEOPLE:
                // univer is read under its bare key, while the other filters go through the
                // prefixed keys of num, str and lng; 0 means none.
                long univer = params.getLong("univer");
                // The upper age bound is sent as text, so 30 becomes "30", and an absent bound
                // stays null.
                String age_to = num("age_to") == null ? null : String.valueOf(num("age_to"));
                KApplication.session.searchUser(q, "first_name,last_name,online,photo_100", lng("city"), lng("country"), num("sex"),
                        num("status"), num("age_from"), age_to, num("has_photo"), 100, 0, num("online"), null, null, num("school"),
                        univer == 0 ? null : (int) univer, null, null, null, null, null, num("school_city"), null, num("school_year"),
                        str("position"), null, str("hometown"),
                        params.getInt("com.elvaza.kate.birth_day"), members_for_group == 0 ? null : members_for_group, callback, this);
                break;
            case GROUPS:
                KApplication.session.searchGroup(q, null, null, null, callback, this);
                break;
            case NEWS:
                KApplication.session.searchNews(q, "1", 0, null, null, 100, 0, 0, callback, this);
                break;
            case AUDIO:
                KApplication.session.searchAudio(q, null, null, 0, 100L, null, null, callback, this);
                break;
            case VIDEO:
                KApplication.session.searchVideo(q, 0, 100, null, null, null, null, callback, this);
                break;
            case DOCS:
                KApplication.session.searchDocs(q, 100, 0, callback, this);
                break;
            case MESSAGES:
                KApplication.session.searchMessages(q, peer_id == 0 ? null : peer_id, 0, 100, null, null, callback, this);
                break;
            case DIALOGS:
                KApplication.session.searchDialogs(q, "first_name,last_name", 20, callback, this);
                break;
            case MENTIONS:
                KApplication.session.newsfeedGetMentions(q, 0, 0, callback, this);
                break;
        }
    }

    /**
     * Bundle.getInt gives 0 for a missing key, so absent and 0 both become null and the filter is
     * left out; a stored sex of 0 is sent as null.
     */
    private Integer num(String key) {
        int value = params.getInt("com.elvaza.kate." + key);
        return value == 0 ? null : value;
    }

    private String str(String key) {
        String value = params.getString("com.elvaza.kate." + key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    private Long lng(String key) {
        // Widens num's result for the city and country filters, keeping null for absent.
        Integer value = num(key);
        return value == null ? null : (long) value;
    }

    /** Results of a kind the spinner has left meanwhile are dropped. */
    private Callback callback(final int request_type) {
        // Each request gets its own callback bound to its request_type.
        return new Callback(this) {
            @Override
            public void ready(Object result) {
                // Mention results are passed to WallFragment.getUsers and getGroups before
                // display.
                if (request_type == MENTIONS && result != null) {
                    WallFragment.getUsers((ArrayList) result);
                    WallFragment.getGroups((ArrayList) result);
                }
                showProgressBar(false);
                runOnUiThread(() -> {
                    // Skips display once finishing, after onDestroy has cleared the list, or when
                    // the kind has changed: a PEOPLE search answered after switching to GROUPS is
                    // dropped.
                    if (!isFinishing() && lv_search_list != null && request_type == type)
                        display(result);
                });
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        };
    }

    private void display(Object result) {
        // Releases any previous news adapter before it is replaced.
        destroyNewsAdapter();
        // A result that is not a list, such as the JSONArray for DIALOGS, leaves items empty.
        items = result instanceof ArrayList ? (ArrayList) result : new ArrayList();
        ArrayList<String> labels = new ArrayList<>();
        switch (type) {
            case PEOPLE:
                UsersListAdapter users = new UsersListAdapter(this);
                users.displayData(items);
                lv_search_list.setAdapter(users);
                return;
            case NEWS:
                news_adapter = new SearchedNewsAdapter(this, (Newsfeed) result);
                lv_search_list.setAdapter(news_adapter);
                return;
            case AUDIO:
                AudioListAdapter audios = new AudioListAdapter(this, 7);
                audios.displayNewData(items);
                lv_search_list.setAdapter(audios);
                return;
            case MESSAGES:
                lv_search_list.setAdapter(new SearchedMessagesAdapter(this, items,
                        KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()))));
                return;
            case MENTIONS:
                SearchWallAdapter posts = new SearchWallAdapter(this, 1);
                posts.displayNewData(items);
                lv_search_list.setAdapter(posts);
                return;
            case DIALOGS:
                // items is filled here with the JSON objects in step with the labels, so a tapped
                // position finds its dialog.
                JSONArray array = result instanceof JSONArray ? (JSONArray) result : new JSONArray();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject o = array.optJSONObject(i);
                    items.add(o);
                    // Chat rows use title, group rows name, and any other row the person's first
                    // and last name.
                    labels.add("chat".equals(o.optString("type")) ? o.optString("title")
                            : "group".equals(o.optString("type")) ? o.optString("name")
                            : o.optString("first_name") + " " + o.optString("last_name"));
                }
                break;
            default:
                // Covers GROUPS, VIDEO and DOCS; an item that is neither Group nor Video is cast
                // to Document and labelled with its title and size.
                for (Object o : items)
                    labels.add(o instanceof Group ? ((Group) o).name : o instanceof Video ? ((Video) o).title
                            : ((Document) o).title + " (" + Helper.getDocumentDisplaySize(((Document) o).size) + ")");
        }
        lv_search_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // History rows carry their query as the view tag; tapping one reruns it.
            if (parent.getAdapter() instanceof SearchHistoryAdapter) {
                String q = (String) view.getTag();
                tb_search.setText(q);
                tb_search.setSelection(q.length());
                onSearch();
                return;
            }
            Intent data = new Intent();
            // Cases that open something return; the rest fall through to return data with
            // RESULT_OK.
            switch (type) {
                case PEOPLE:
                    User u = (User) items.get(position);
                    if (!select) {
                        Helper.ShowProfile(u.uid, SearchActivity.this);
                        return;
                    }
                    data.putExtra("user_id", String.valueOf(u.uid));
                    break;
                case GROUPS:
                    Helper.showGroup(((Group) items.get(position)).gid, SearchActivity.this);
                    return;
                case NEWS:
                    SearchedNewsClickHelper.newsItemClick((NewsItemTag) view.getTag(), SearchActivity.this);
                    return;
                case AUDIO:
                    Audio a = (Audio) items.get(position);
                    if (!select) {
                        AudioClickHelper.play(SearchActivity.this, a, items, 7);
                        return;
                    }
                    // Builds an id such as audio5_7 for owner 5 and audio 7.
                    data.putExtra("audios", "audio" + a.owner_id + "_" + a.aid);
                    break;
                case VIDEO:
                    Video v = (Video) items.get(position);
                    if (!select) {
                        VideoLogic.fetchAndPlay(v.vid, v.owner_id, v.access_key, SearchActivity.this, false);
                        return;
                    }
                    data.putExtra("video_id", v.vid);
                    data.putExtra("owner_id", v.owner_id);
                    break;
                case DOCS:
                    Document d = (Document) items.get(position);
                    new DownloadManagerHelper().downloadDoc(d.url, d.title, d.ext, SearchActivity.this);
                    return;
                case MESSAGES:
                    Message m = (Message) items.get(position);
                    Intent thread = new Intent(SearchActivity.this, MessageThreadActivity.class);
                    // A positive chat_id opens the chat; otherwise the thread with the sender's
                    // uid opens.
                    if (m.chat_id != null && m.chat_id > 0)
                        thread.putExtra("com.elvaza.kate.chat_id", (long) m.chat_id);
                    else
                        thread.putExtra("com.elvaza.kate.message_uid", m.uid);
                    startActivity(thread);
                    return;
                case DIALOGS:
                    JSONObject o = (JSONObject) items.get(position);
                    long peer = o.optLong("id");
                    // Group ids are negated, so group 42 comes back as user_id -42, while users
                    // keep their id; this user_id is a long, unlike the string PEOPLE returns.
                    if ("chat".equals(o.optString("type")))
                        data.putExtra("chat_id", peer);
                    else
                        data.putExtra("user_id", "group".equals(o.optString("type")) ? -peer : peer);
                    break;
                case MENTIONS:
                    NewsItemTag tag = (NewsItemTag) view.getTag();
                    // The tag's ids are strings and are parsed back to longs.
                    Helper.showWallPost(Long.parseLong(tag.post_id), Long.parseLong(tag.wall_owner_id), SearchActivity.this);
                    return;
            }
            setResult(RESULT_OK, data);
            finish();
        }
    };

    private void showHistory() {
        destroyNewsAdapter();
        lv_search_list.setAdapter(new SearchHistoryAdapter(this, getHistory()));
    }

    private ArrayList<String> getHistory() {
        // Entries are stored joined by newlines under search_history.
        if (history == null)
            history = new ArrayList<>(Arrays.asList(TextUtils.split(prefs().getString("search_history", ""), "\n")));
        return history;
    }

    private void addToHistory(String q) {
        // Removing first keeps each query once and moves a repeat to the front.
        getHistory().remove(q);
        history.add(0, q);
        // Caps the history at 20: adding to a full list gives 21, and the oldest entry is cut.
        if (history.size() > 20)
            history.subList(20, history.size()).clear();
        prefs().edit().putString("search_history", TextUtils.join("\n", history)).apply();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void destroyNewsAdapter() {
        if (news_adapter != null)
            news_adapter.destroy();
        news_adapter = null;
    }

    @Override
    public void onDestroy() {
        destroyNewsAdapter();
        // Cleared so callbacks that return later skip display.
        lv_search_list = null;
        super.onDestroy();
    }
}
