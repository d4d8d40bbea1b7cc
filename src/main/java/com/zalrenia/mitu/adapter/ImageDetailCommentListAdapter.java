/*
 * Lists the comments under an image. Each row shows the commenter's name looked up by phone, the
 * comment text and a time relative to now. setCommentList replaces the rows, while addCommentList
 * appends to them, and both notify the view. Rows are recycled through a ViewHolder kept in the
 * row tag.
 */
package com.zalrenia.mitu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanComment;
import com.zalrenia.mitu.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageDetailCommentListAdapter extends BaseAdapter {
    private List<BeanComment> mCommentList = new ArrayList<>();
    private Context mContext;

    public ImageDetailCommentListAdapter(Context context) {
        this.mContext = context;
    }

    public void setCommentList(List<BeanComment> commentList) {
        this.mCommentList.clear();
        this.mCommentList.addAll(commentList);
        notifyDataSetChanged();
    }

    public void addCommentList(List<BeanComment> commentList) {
        this.mCommentList.addAll(commentList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCommentList == null ? 0 : mCommentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up child views only for a new row; recycled rows reuse the stored
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image_detail_comment, null);
            holder.mNickNameView = (TextView) convertView.findViewById(R.id.image_detail_comment_nickname);
            holder.mContentView = (TextView) convertView.findViewById(R.id.image_detail_comment_content);
            holder.mTimeView = (TextView) convertView.findViewById(R.id.image_detail_comment_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BeanComment beanComment = mCommentList.get(position);
        // The name comes only from the friendName map, with no fallback to the phone. A commenter
        // without an entry gets whatever the map returns for a missing key.
        holder.mNickNameView.setText(MiTuApplication.friendName.get(beanComment.getPhone()));
        holder.mContentView.setText(beanComment.getContent());
        // The comment time goes through Long.valueOf and is shown relative to the current clock,
        // so the text is recomputed each time the row is bound.
        holder.mTimeView.setText(TimeUtils.getEasyTimeString(Long.valueOf(beanComment.getTime()), System.currentTimeMillis()));
        return convertView;
    }

    private static class ViewHolder {
        private TextView mNickNameView;
        private TextView mContentView;
        private TextView mTimeView;
    }
}
