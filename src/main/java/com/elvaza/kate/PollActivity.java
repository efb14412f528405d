package com.elvaza.kate;

/** Poll links open the same screen as poll attachments; their extras are read there. */
public class PollActivity extends VoteActivity {
}
