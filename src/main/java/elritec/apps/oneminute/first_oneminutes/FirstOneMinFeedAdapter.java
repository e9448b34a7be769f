/*
 * List adapter for the first-oneminutes feed that subscribes itself to EventBus in its constructor
 * and appends each successfully loaded page of posts. It extends BasePostAdapter with the post row
 * layout and binds every row's flag button to post a SpamReportRequestEvent carrying that row's
 * post id. For the sticky-header list it gives every row the same header id and supplies an empty,
 * invisible header view.
 */
package elritec.apps.oneminute.first_oneminutes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import elritec.apps.oneminute.BasePostAdapter;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.events.FirstOnemintesFeedLoadedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;

public class FirstOneMinFeedAdapter extends BasePostAdapter implements StickyListHeadersAdapter {
    private final Context mContext;


    public FirstOneMinFeedAdapter(Context context) {
        super(context);
        // The owner must unregister this adapter; FirstOneMinFeedActivity does so in onDestroy.
        EventBus.getDefault().register(this);
        mContext = context;
    }


    public void onEvent(FirstOnemintesFeedLoadedEvent event) {
        if (event.getError() != null) {
            // A failed load leaves the list unchanged; the activity handles the error state for
            // the tail loader.
            return;
        }

        addPosts(event.getPosts());
        notifyDataSetChanged();
    }


    @Override
    protected int getViewResource() {
        return R.layout.post_list_item;
    }


    @Override
    protected void initView(View view, int position) {
        super.initView(view, position);
        attachReportAsSpamButtonClickListener(view, position);
    }


    @Override
    protected void resetView(View view, int position) {
        // Hides the three heart views a like animation may have left visible, and rebinds the flag
        // button so it reports the post now at this position.
        view.findViewById(R.id.heart1).setVisibility(View.GONE);
        view.findViewById(R.id.heart2).setVisibility(View.GONE);
        view.findViewById(R.id.heart3).setVisibility(View.GONE);

        attachReportAsSpamButtonClickListener(view, position);

    }


    private void attachReportAsSpamButtonClickListener(View view, int position) {
        // The id is read once when the row is bound and captured by the listener, so a click
        // reports the post that was bound.
        final String postId = getItem(position).id;
        view.findViewById(R.id.flagButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new SpamReportRequestEvent(postId));
                    }
                });
    }


    /**
     * All items share a single header.
     */
    @Override
    public long getHeaderId(int position) {
        return 1;
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = new View(mContext);
            // The header is an empty, hidden placeholder
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }


}
