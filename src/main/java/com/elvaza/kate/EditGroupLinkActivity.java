/*
 * Creates a new link for a group, or renames an existing one, and returns it to the caller. The
 * group_id extra is required, and 0 finishes at once; a Link extra switches to edit mode with the
 * URL field locked. Saving disables the controls, shows progress and calls the session on a new
 * thread. Each callback re-enables the controls, and on success finishes with RESULT_OK and the
 * edited or newly created Link under "link".
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvaza.kate.api.Link;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class EditGroupLinkActivity extends BaseActivity {
    private long group_id;
    /**
     * null means create mode; otherwise this object is edited in place and returned.
     */
    private Link link;
    private EditText ed_name;
    private EditText ed_link;
    private Button btn_save;
    private Button btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_group_link);

        group_id=getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        if(group_id==0){
            finish();
            return;
        }

        link=(Link)getIntent().getSerializableExtra("com.elvaza.kate.link");
        setHeaderTitle(link!=null ? R.string.edit_link : R.string.new_link);

        ed_name=(EditText)findViewById(R.id.ed_name);
        ed_link=(EditText)findViewById(R.id.ed_link);
        btn_save=(Button)findViewById(R.id.btn_done);
        btn_save.setOnClickListener(saveClickListener);
        btn_cancel=(Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancelClickListener);
        if(link!=null){
            ed_name.setText(link.title);
            ed_link.setText(link.url);
            // In edit mode only the title can change, so the URL field stays locked.
            ed_link.setEnabled(false);
            ed_name.requestFocus();
        }

    }

    private View.OnClickListener saveClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(link!=null)
                save();
            else
                createLink();
        }
    };
    private void save(){
        // The title is written into link before the request, so the returned link carries it;
        // link.id is a string parsed to long for the call.
        link.title=ed_name.getText().toString();

        disableButtons(true);
        showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                KApplication.session.editGroupLink(group_id, Long.parseLong(link.id), link.title, edit_callback, EditGroupLinkActivity.this);
            }
        }).start();
    }
    private void createLink(){
        String url = ed_link.getText().toString();
        // An empty URL sends nothing and moves focus back to the field.
        if(TextUtils.isEmpty(url)){
            ed_link.requestFocus();
            return;
        }
        if(!url.contains("http://")&&!url.contains("https://"))
            url="http://"+url;

        String title=ed_name.getText().toString();

        disableButtons(true);
        showProgressBar(true);
        final String address=url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                KApplication.session.addGroupLink(group_id, address, title,  add_callback, EditGroupLinkActivity.this);
            }
        }).start();
    }

    private void disableButtons(boolean disable){
        ed_name.setEnabled(!disable);
        // In edit mode the URL field is never re-enabled, keeping it locked.
        if(link==null)
            ed_link.setEnabled(!disable);
        btn_save.setEnabled(!disable);
        btn_cancel.setEnabled(!disable);
    }

    private Callback edit_callback=new Callback(this){
        public void ready(Object result) {
            showProgressBar(false);
            enableButtonsInUiThread();
            Integer ret=(Integer)result;
            // Only a result of 1 counts as a successful rename.
            if(ret!=null && ret==1)
                successInUiThread();
        }
        public void error(Throwable e) {
            showProgressBar(false);
            enableButtonsInUiThread();
            super.error(e);
        }
    };
    private Callback add_callback=new Callback(this){
        public void ready(Object result) {
            showProgressBar(false);
            enableButtonsInUiThread();
            Link ret=(Link) result;
            if(ret!=null){
                // The Link returned by the server replaces the field, so the result carries the
                // created link.
                link=ret;
                successInUiThread();
            }
        }
        public void error(Throwable e) {
            showProgressBar(false);
            enableButtonsInUiThread();
            super.error(e);
        }
    };

    private void enableButtonsInUiThread(){
        // Nothing is posted once the activity is finishing, e.g. after Cancel was pressed during
        // the request.
        if(isFinishing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                disableButtons(false);
            }
        });
    }

    private void successInUiThread(){
        if(isFinishing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                finishWithResultOk();
            }
        });
    }

    private View.OnClickListener cancelClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void finishWithResultOk(){
        Intent data=new Intent();
        // The caller reads the Link from the "link" extra.
        data.putExtra("link", link);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

}
