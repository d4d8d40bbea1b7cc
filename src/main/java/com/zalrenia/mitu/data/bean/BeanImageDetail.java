/*
 * An image detail record: every field of BeanUserFollowImage, plus a list of album sequence
 * numbers and a list of comments, both null until set.
 */
package com.zalrenia.mitu.data.bean;

import java.util.List;

/** A feed image's fields plus the image's albums and comments. */
public class BeanImageDetail extends BeanUserFollowImage {

    private List<Integer> seqNo;
    private List<BeanComment> comment;

    public List<Integer> getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(List<Integer> seqNo) {
        this.seqNo = seqNo;
    }

    public List<BeanComment> getComment() {
        return comment;
    }

    public void setComment(List<BeanComment> comment) {
        this.comment = comment;
    }

}
