/*
 * Lists friends under letter headers, each row with a checkbox whose state is stored on the
 * BeanFriend itself. Because of that, checks survive scrolling and getSelectedFriends can collect
 * them. A row shows its header only when it is the first row whose letters start with that row's
 * character, found by comparing getSectionForPosition with getPositionForSection. Headers
 * therefore group correctly only when the list arrives sorted by letters. getView also records the
 * letters of the last bound row, which getSectionLetter returns.
 */
package com.zalrenia.mitu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanFriend;

import java.util.ArrayList;
import java.util.List;

public class MyFriendListAdapter extends BaseAdapter implements SectionIndexer {
    private Context mContext;
    private List<BeanFriend> mFriendList = new ArrayList<>();
    /**
     * Letters of the row most recently bound in getView, which is not necessarily the top visible
     * row. It is empty before the first bind.
     */
    private String mSectionLetter = "";


    public MyFriendListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Builds a new list on each call, keeping list order, from the checked flags stored on each
     * friend.
     */
    public List<BeanFriend> getSelectedFriends() {
        List<BeanFriend> selectedFriends = new ArrayList<>();
        for (BeanFriend friend : mFriendList) {
            if (friend.isChecked()) {
                selectedFriends.add(friend);
            }
        }
        return selectedFriends;
    }

    /**
     * Copies the references into this adapter's own list, so changes to the caller's list do not
     * affect it. The BeanFriend objects, and their checked flags, are shared.
     */
    public void setFriendData(List<BeanFriend> friendList) {
        mFriendList.clear();
        mFriendList.addAll(friendList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFriendList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriendList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    private static class ViewHolder {
        private TextView mLetterView;
        public TextView mNameView;
        private TextView mPhoneView;
        public CheckBox mISCheckedBoxView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_friend_list, null);
            viewHolder.mLetterView = (TextView) convertView.findViewById(R.id.contact_item_letter);
            viewHolder.mNameView = (TextView) convertView.findViewById(R.id.friend_list_item_name);
            viewHolder.mPhoneView = (TextView) convertView.findViewById(R.id.friend_list_item_phone);
            viewHolder.mISCheckedBoxView = (CheckBox) convertView.findViewById(R.id.friend_list_item_is_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        final BeanFriend friend = (BeanFriend) getItem(position);
        // The section is a character code. For example, letters "Bob" give 66.
        int section = getSectionForPosition(position);

        // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
        if (position == getPositionForSection(section)) {
            viewHolder.mLetterView.setVisibility(View.VISIBLE);
            viewHolder.mLetterView.setText(friend.getLetters());
        } else {
            viewHolder.mLetterView.setVisibility(View.GONE);
        }

        viewHolder.mNameView.setText(friend.getName());
        viewHolder.mPhoneView.setText(friend.getPhone());

        // The listener is removed before setChecked, because setChecked fires it. Otherwise the
        // listener from the row this view last showed would copy this friend's state onto that
        // other friend.
        viewHolder.mISCheckedBoxView.setOnCheckedChangeListener(null);

        if (friend.isChecked()) {
            viewHolder.mISCheckedBoxView.setChecked(true);
        } else {
            viewHolder.mISCheckedBoxView.setChecked(false);
        }

        viewHolder.mISCheckedBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox state is written back to the bean so it is restored on the next
                // bind and seen by getSelectedFriends.
                if (isChecked) {
                    ((BeanFriend) getItem(position)).setIsChecked(true);
                } else {
                    ((BeanFriend) getItem(position)).setIsChecked(false);
                }
            }
        });
        mSectionLetter = friend.getLetters();
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * 根据ListView的当前位置获取分类的首字母的Char ascii值
     */
    @Override
    public int getSectionForPosition(int position) {
        // Returns the first character of the letters unchanged. Empty letters throw
        // StringIndexOutOfBoundsException.
        return mFriendList.get(position).getLetters().charAt(0);
    }

    public String getSectionLetter() {
        return mSectionLetter;
    }

    /**
     * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
     */
    @Override
    public int getPositionForSection(int section) {
        // Scans from the top on every call, which makes each getView linear in list size. It
        // returns the first index whose upper-cased first character equals the section, or -1 when
        // there is none.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mFriendList.get(i).getLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

}
