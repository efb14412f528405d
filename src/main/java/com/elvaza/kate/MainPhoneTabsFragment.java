package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class MainPhoneTabsFragment extends Fragment implements TabSelector {

    TextView messagesCounter;
    TabListener listener;

    private ArrayList paneButtons = new ArrayList();

    private Counter.CounterListener messagesCounterListener = new Counter.CounterListener() {
        @Override
        public void changed(int new_value) {
            displayMessagesCounter(new_value);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_phone_tabs,container,false);

        messagesCounter = view.findViewById(R.id.messages_counter);
        messagesCounter.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));

        setupButtons(view);

        Counter messages_counter = KApplication.newMessageCounter;

        messages_counter.listener = messagesCounterListener;

        displayMessagesCounter(messages_counter.getValue());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        boolean show_news = prefs.getBoolean("key_news_tab",true);
        if (!show_news) {
            view.findViewById(R.id.action_news).setVisibility(View.GONE);
        }

        if (friendsButtonEnabled()){
            view.findViewById(R.id.action_friends).setVisibility(View.VISIBLE);
        }

        makeTextUpperCase(view);

        return view;
    }

    private void makeTextUpperCase(View view) {
        //Для версии Андроида меньше 5 с material темой делаем подписи вкладок жирными
        if (Build.VERSION.SDK_INT < 21 && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
            TextView view_profile_text = view.findViewById(R.id.profile_text);
            view_profile_text.setTypeface(null, Typeface.BOLD);

            TextView view_news_text = view.findViewById(R.id.news_text);
            view_news_text.setTypeface(null, Typeface.BOLD);

            TextView view_messages_text = view.findViewById(R.id.messages_text);
            view_messages_text.setTypeface(null, Typeface.BOLD);

            TextView view_friends_text = view.findViewById(R.id.friends_text);
            view_friends_text.setTypeface(null, Typeface.BOLD);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (TabListener) activity;
    }

    private void setupButtons(View top_view) {
        if (BaseActivity.IsCustomTheme) {
            top_view.findViewById(R.id.action_news).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            top_view.findViewById(R.id.action_profile).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            top_view.findViewById(R.id.action_messages).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            top_view.findViewById(R.id.action_friends).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        top_view.findViewById(R.id.action_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTabSelected("PostsNewsActivityTab");
                    setActivePaneButton(view);
                }
            }
        });
        top_view.findViewById(R.id.action_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTabSelected("ProfileTab");
                    setActivePaneButton(view);
                }
            }
        });
        top_view.findViewById(R.id.action_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTabSelected("MessagesTab");
                    setActivePaneButton(view);
                }
            }
        });
        top_view.findViewById(R.id.action_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTabSelected("FriendsTab");
                    setActivePaneButton(view);
                }
            }
        });
        paneButtons.clear();
        paneButtons.add(top_view.findViewById(R.id.action_news));
        paneButtons.add(top_view.findViewById(R.id.action_profile));
        paneButtons.add(top_view.findViewById(R.id.action_messages));
        paneButtons.add(top_view.findViewById(R.id.action_friends));

        setActivePaneButton(top_view.findViewById(R.id.action_news));
    }

    void setActivePaneButton(View activeView) {
        for (Object button : paneButtons){
            View vb = (View)button;
            if (vb == activeView){
                vb.setSelected(true);
            } else {
                vb.setSelected(false);
            }
        }
    }

    @Override
    public void selectTab(String tab_name) {
        if (tab_name.equals("PostsNewsActivityTab")){
            setActivePaneButton(getView().findViewById(R.id.action_news));
        }
        if (tab_name.equals("MessagesTab")){
            setActivePaneButton(getView().findViewById(R.id.action_messages));
        }
        if (tab_name.equals("ProfileTab")){
            setActivePaneButton(getView().findViewById(R.id.action_profile));
        }
        if (tab_name.equals("FriendsTab")){
            setActivePaneButton(getView().findViewById(R.id.action_friends));
        }
    }

    @Override
    public void onDestroy() {
        Counter messages_counter = KApplication.newMessageCounter;

        messages_counter.listener = null;

        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    private void displayMessagesCounter(final int new_value) {
        getActivity().runOnUiThread(new Runnable(){
            public void run() {
                if (new_value != 0){
                    messagesCounter.setText(Integer.toString(new_value));
                    messagesCounter.setVisibility(View.VISIBLE);
                } else {
                    messagesCounter.setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean friendsButtonEnabled(){
        String pref_name = getString(R.string.key_friends_button);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean(pref_name, false);
    }
}
