package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaza.kate.theme.ColorTheme;

import java.util.ArrayList;

import su.ynd.kate81.R;

@TargetApi(11)
public class MainTabletTabsFragment extends Fragment implements TabSelector {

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
        View view = inflater.inflate(R.layout.main_tablet_tabs,container,false);

        messagesCounter = view.findViewById(R.id.messages_counter);
        messagesCounter.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));

        setupButtons(view);

        Counter messages_counter = KApplication.newMessageCounter;

        messages_counter.listener = messagesCounterListener;

        displayMessagesCounter(messages_counter.getValue());

        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (TabListener) activity;
    }

    private void setupButtons(View top_view) {

        View newsButton = top_view.findViewById(R.id.action_news);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("PostsNewsActivityTab");
                setActivePaneButton(view);
            }
        });
        View profileButton = top_view.findViewById(R.id.action_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("ProfileTab");
            }
        });
        View messagesButton = top_view.findViewById(R.id.action_messages);
        messagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("MessagesTab");
                setActivePaneButton(view);
            }
        });
        View friendsButton = top_view.findViewById(R.id.action_friends);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("FriendsTab");
                if(KApplication.isTabletUi) {
                    setActivePaneButton(view);//Устанавливаем кнопке активное состояние только на планшетах
                }
            }
        });
        View commentsButton = top_view.findViewById(R.id.action_comments);
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("CommentsTab");
                setActivePaneButton(view);
            }
        });
        View repliesButton = top_view.findViewById(R.id.action_replies);
        repliesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("RepliesTab");
                setActivePaneButton(view);
            }
        });
        View favesButton = top_view.findViewById(R.id.action_faves);
        favesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("FavesTab");
                setActivePaneButton(view);
            }
        });
        View groupsButton = top_view.findViewById(R.id.action_groups);
        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("GroupsTab");
                setActivePaneButton(view);
            }
        });
        View audioButton = top_view.findViewById(R.id.action_audio);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("AudioTab");
                setActivePaneButton(view);
            }
        });
        View videoButton = top_view.findViewById(R.id.action_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("VideoTab");
                setActivePaneButton(view);
            }
        });
        View storiesButton = top_view.findViewById(R.id.action_stories);
        storiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("StoriesTab");
            }
        });
        if (BaseActivity.IsCustomTheme) {
            int left_padding = Helper.getDIP(20);
            int top_padding = Helper.getDIP(11);
            int right_padding = Helper.getDIP(5);
            int bottom_padding = Helper.getDIP(11);

            newsButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            profileButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            storiesButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            messagesButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            friendsButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            commentsButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            repliesButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            favesButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            videoButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            groupsButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            audioButton.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());

            newsButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            profileButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            storiesButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            messagesButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            friendsButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            commentsButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            repliesButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            favesButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            videoButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            groupsButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);
            audioButton.setPadding(left_padding, top_padding, right_padding, bottom_padding);

            ((TextView) newsButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) profileButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) storiesButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) messagesButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) friendsButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) commentsButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) repliesButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) favesButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) videoButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) groupsButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) audioButton).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
        }

        paneButtons.clear();
        paneButtons.add(top_view.findViewById(R.id.action_news));
        paneButtons.add(top_view.findViewById(R.id.action_messages));
        paneButtons.add(top_view.findViewById(R.id.action_friends));
        paneButtons.add(top_view.findViewById(R.id.action_comments));
        paneButtons.add(top_view.findViewById(R.id.action_replies));
        paneButtons.add(top_view.findViewById(R.id.action_groups));
        paneButtons.add(top_view.findViewById(R.id.action_audio));
        paneButtons.add(top_view.findViewById(R.id.action_faves));
        paneButtons.add(top_view.findViewById(R.id.action_video));

        setActivePaneButton(top_view.findViewById(R.id.action_news));

    }

    void setActivePaneButton(View activeView){

        for (Object button : paneButtons){
            View vb = (View)button;
            if (vb == activeView){
                vb.setActivated(true);
            } else {
                vb.setActivated(false);
            }
        }
    }

    @Override
    public void selectTab(String tab_name) {
        if (tab_name.equals("PostsNewsActivityTab")){
            setActivePaneButton(getView().findViewById(R.id.action_news));
        }
        if (tab_name.equals("FriendsTab")){
            setActivePaneButton(getView().findViewById(R.id.action_friends));
        }
        if (tab_name.equals("MessagesTab")){
            setActivePaneButton(getView().findViewById(R.id.action_messages));
        }
        if (tab_name.equals("ProfileTab")){
            setActivePaneButton(getView().findViewById(R.id.action_profile));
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
}
