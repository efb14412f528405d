/*
 * Takes a question typed by the user and first checks it against AnswerParser's known answers. On
 * a match it shows the answer in a dialog instead of sending, and the dialog's negative button can
 * still send the question. With no match, or if parsing fails, it hands the text to a new
 * LogCollector. Each step is recorded as an analytics event through reportEvent.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.AnswerParser;
import com.elvaza.utils.AnswerType;

import java.util.Map;
import java.util.TreeMap;

import su.ynd.kate81.R;

public class SendLogActivity extends BaseActivity{
    private EditText text;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_log_layout);
        setHeaderTitle(R.string.send_logs);
        setButtonsBg();
        text=(EditText)this.findViewById(R.id.text);
        View btn_send=this.findViewById(R.id.button_send_log);
        btn_send.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String s=text.getText().toString();
                // An empty field only shows a toast. Nothing is parsed or sent.
                if(s.length()==0){
                    Toast.makeText(SendLogActivity.this, R.string.please_enter_text, Toast.LENGTH_LONG).show();      
                }else{
                    // Any failure in parsing or analytics is reported and then falls through to
                    // sending, so a parser error never blocks the user's question.
                    try{
                        reportEvent("ask");
                        AnswerType type=AnswerParser.parse(s);
                        if(type!=AnswerType.UNKNOWN){
                            reportEvent("answer_found");
                            showAnswer(type);
                            // Returning here skips the LogCollector. After a match, the question
                            // is sent only if the user rejects the answer in the dialog.
                            return;
                        }
                    }catch(Throwable ex){
                        ex.printStackTrace();
                        Helper.reportError(ex);
                    }
                    
                    // A new collector is created for each send and is given the question text as
                    // its argument.
                    LogCollector log=new LogCollector(SendLogActivity.this);
                    log.execute(s);
                }
            }
        });
    }
    private void showAnswer(AnswerType type){
        String answer=AnswerParser.getAnswer(type);
        SpannableString s = new SpannableString(answer);
        // Linkify turns web URLs in the answer into link spans. They only become clickable once
        // the movement method is set below.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        TextView tv=(TextView)new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton("Да, ответ понятен, вопрос можно не отправлять.", null)
                .setNegativeButton("Нет, ответ не понятен, хочу отправить вопрос чтобы разработчики ответили мне лично.", 
                    (DialogInterface dialog, int which) -> {
                        LogCollector log=new LogCollector(SendLogActivity.this);
                        // Reads the field again when the button is clicked rather than capturing
                        // the text that was parsed.
                        log.execute(text.getText().toString());   
                        reportEvent("answer_not_accepted");
                    })
                .show()
                .findViewById(android.R.id.message);
        // The message TextView can only be found after show() has built the dialog, which is why
        // it is looked up on the shown dialog.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Logs an "ANSWER_PARSER" event with the step name under the "type" key. All failures are
     * swallowed after reporting, so analytics never interrupt the send flow.
     */
    private void reportEvent(String event_name){
        try{
            Map<String, String> params=new TreeMap<>();
            params.put("type", event_name);
            FlurryAgent.logEvent("ANSWER_PARSER", params);
        }catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
