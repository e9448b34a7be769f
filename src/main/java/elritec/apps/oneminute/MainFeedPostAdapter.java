/*
 * Adapts feed posts to list rows with sticky date headers, where a new header starts wherever two
 * neighbouring posts are more than an hour apart. Header positions are recomputed after every add,
 * insert or removal and mapped to the first post's timestamp. Header ids are the position of the
 * group's first row, so all rows in one group share an id. Each row is a swipe layout whose flag
 * button posts a SpamReportRequestEvent for its post.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.util.CalendarFormatUtils;

public class MainFeedPostAdapter extends BasePostAdapter implements StickyListHeadersAdapter {
    private final Context mContext;
    /**
     * Maps a list position that starts a header group to the creation time of that position's
     * post.
     */
    private Map<Integer, Long> mHeaderDates = new HashMap<>();
    /**
     * 3,600,000 ms; also read by MainActivity to spot recent posts by the current user.
     */
    static final long HOUR_MILLS = 1000 * 60 * 60; // How many millis for an hour

    public MainFeedPostAdapter(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public void addPosts(Collection<HomeFeedItem> posts) {
        super.addPosts(posts);
        calculateHeaders();
    }

    /**
     * Walks neighbours in list order: posts at 10:00, 9:30 and 8:00 give headers at positions 0
     * and 2, since 9:30 to 8:00 is 90 minutes. Posts exactly one hour apart stay in the same group
     * because the test is strict.
     */
    private void calculateHeaders() {
        mHeaderDates.clear();
        if (posts.size() == 0)
            return;
        mHeaderDates.put(0, posts.get(0).createdAtMillis);
        for (int i = 1; i < posts.size(); i++) {
            if (moreThanHourDifference(posts.get(i-1), posts.get(i))) {
                mHeaderDates.put(i, posts.get(i).createdAtMillis);
            }
        }
    }

    @Override
    public boolean insertPostToTop(HomeFeedItem item) {
        boolean ret = super.insertPostToTop(item);
        calculateHeaders();
        return ret;
    }

    @Override
    public void removePostById(String id) {
        super.removePostById(id);
        calculateHeaders();
    }

    @Override
    public void clear() {
        super.clear();
        mHeaderDates.clear();
    }

    private boolean moreThanHourDifference(HomeFeedItem item1, HomeFeedItem item2) {
        return (Math.abs(item1.createdAtMillis - item2.createdAtMillis) > HOUR_MILLS);
    }

    @Override
    protected int getViewResource() {
        return R.layout.post_list_item;
    }

    @Override
    protected void initView(View view, int position) {
        super.initView(view, position);
        // The row layout root must be a SwipeLayout or this cast fails.
        SwipeLayout swipeLayout = (SwipeLayout) view;
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
        attachReportAsSpamButtonClickListener(view, position);
    }

    @Override
    protected void resetView(View view, int position) {
        view.findViewById(R.id.heart1).setVisibility(View.GONE);
        view.findViewById(R.id.heart2).setVisibility(View.GONE);
        view.findViewById(R.id.heart3).setVisibility(View.GONE);
        attachReportAsSpamButtonClickListener(view, position);
    }

    private void attachReportAsSpamButtonClickListener(View view, int position) {
        // The id is captured now, so the listener reports the post bound at this moment even if
        // the list later changes.
        final String postId = getItem(position).id;
        view.findViewById(R.id.flagButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SpamReportRequestEvent(postId));
            }
        });
    }

    @Override
    public long getHeaderId(int i) {
        return mHeaderDates.containsKey(i) ? i : headerForPosition(i).index;
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.post_date_header, viewGroup, false);
            holder = new HeaderViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.date_text);
            ThreeMinApplication.setNextFont(mContext.getApplicationContext(), holder.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Calendar cal = Calendar.getInstance();
        // The header shows the day and 24-hour time of the group's first post.
        cal.setTimeInMillis(headerForPosition(i).timeMillis);
        String hoursString = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));

        holder.text.setText(CalendarFormatUtils.getDayString(cal) + " " + hoursString);
        return convertView;
    }


    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Walks backward to the nearest header start; position 0 is one whenever posts existed at the
     * last recalculation, and (0, 0) is returned only when no header is found.
     */
    private IndexAndTime headerForPosition(int i) {
        int checkingIdx = i;
        while (checkingIdx >= 0) {
            if (mHeaderDates.containsKey(checkingIdx)) {
                return new IndexAndTime(checkingIdx, mHeaderDates.get(checkingIdx));
            } else {
                checkingIdx--;
            }
        }
        return new IndexAndTime(0, 0L);
    }

    private class IndexAndTime {
        private int index;
        private long timeMillis;

        public IndexAndTime(int index, long timeMillis) {
            this.index = index;
            this.timeMillis = timeMillis;
        }
    }
}
