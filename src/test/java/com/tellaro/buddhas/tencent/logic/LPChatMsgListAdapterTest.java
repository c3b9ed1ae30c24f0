/*
 * Builds the live room's chat lines through LPChatRoomMgr.getChatMsgEntity and shows them in an
 * LPChatMsgListAdapter on a real RecyclerView. It then checks the view kind of each line and the
 * text bound into its chatMsgText view.
 */
package com.tellaro.buddhas.tencent.logic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.SimpleTIMInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LPChatMsgListAdapterTest {

    /** Lines built as the room builds them show as chat text, gift or notice. */
    @Test
    public void roomMessagesShowAsTheirKind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The RecyclerView is the activity's content and has a linear layout manager, so the
        // adapter works inside a real list.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // The adapter gets this list itself, and lines added afterwards are what it shows.
        ArrayList<TCChatEntity> lines = new ArrayList<>();
        LPChatMsgListAdapter adapter = new LPChatMsgListAdapter(activity, list, lines);
        list.setAdapter(adapter);

        LPChatRoomMgr room = LPChatRoomMgr.getInstance();
        TCSimpleUserInfo user = new TCSimpleUserInfo("7", "善友", "", 1, 1, 1, 0, 0);
        TCChatEntity gift = new TCChatEntity();
        gift.setGiftName("莲花");
        gift.setGiftNumber(3);
        // Kinds 1, 6 and 7 are checked below to become a text line, a gift line and a notice line.
        lines.add(room.getChatMsgEntity(1, false, false, user, new SimpleTIMInfo("阿弥陀佛")));
        // The gift entity carries the name and the count 3, and the test expects the bound text to
        // show them as "x3".
        lines.add(room.getChatMsgEntity(6, false, false, user, new SimpleTIMInfo(gift)));
        lines.add(room.getChatMsgEntity(7, false, false, user, new SimpleTIMInfo("")));
        // Called with the third entity itself rather than with its position.
        adapter.notifyItemChanged(lines.get(2));

        assertEquals(LPChatMsgListAdapter.KIND_TEXT, adapter.getItemViewType(0));
        assertEquals(LPChatMsgListAdapter.KIND_GIFT, adapter.getItemViewType(1));
        assertEquals(LPChatMsgListAdapter.KIND_NOTICE, adapter.getItemViewType(2));
        assertEquals("善友：阿弥陀佛", boundText(adapter, list, 0));
        assertEquals("善友 送出 莲花 x3", boundText(adapter, list, 1));
        assertEquals("感谢善友关注了主播", boundText(adapter, list, 2));
    }

    private static String boundText(LPChatMsgListAdapter adapter, RecyclerView list, int position) {
        // Creates a holder for the kind at that position with a FrameLayout as its parent, then
        // binds the position into it, so the text is read without scrolling the list.
        LPChatMsgListAdapter.MsgHolder holder = adapter.onCreateViewHolder(new FrameLayout(list.getContext()), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.chatMsgText)).getText().toString();
    }
}
