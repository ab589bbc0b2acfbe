/*
 * Drives a scrolling list of sound items. Each row has a picture, play and pause controls,
 * ringtone options, a like toggle and arrows that page through alternative versions. The host
 * activity first builds the list through add, then pushes state in: which row plays, which rows
 * show a trash button, which are liked and which are downloading. The inner adapter reads that
 * state back each time a row is bound, and each row's buttons report back to the activity, the
 * sound player or the ringtone setter. A shared LRU cache holds decoded pictures across rows. A
 * horizontal fling anywhere on the list switches animal type. Every public method finds the
 * adapter again through R.id.gallery_list, so those calls only work after the constructor has
 * attached it.
 */
package com.cydafen.birdsongsringtones;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.collection.LruCache;
import androidx.core.view.GestureDetectorCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.amazonaws.regions.Regions;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soldanor.catchexception.CatchException;
import com.soldanor.locale.LocaleManager;
import com.soldanor.myutilities.BitmapLoaderFromResource;
import com.soldanor.myutilities.ImageHolder;
import com.qintong.library.InsLoadingView;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class Gallery
{
    /**
     * When an item's text contains this sign, getView shows the text in the alternate style. Each
     * sign becomes a double quote, "en: " goes in front and a send-translation button appears.
     */
    static public final String SWITCHING_TO_OTHER_TEXT_STYLE_SIGN = "#";
    /**
     * Value of isVuMeterActiveForSndPosition when no VU meter is running for an item.
     */
    static public int NOT_ACTIVE = -1;
    /**
     * Host activity. It supplies every view lookup, the current language and the handlers for
     * every row button.
     */
    private ImagesActivity activity;
    private GestureDetectorCompat gestureDetector;
    private View.OnTouchListener touchListener;
    /**
     * Picture cache shared by all rows. The key is a resource id as a string for built-in
     * pictures, or a webp file path for downloaded ones, and sizes are counted in kilobytes.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private PlaySoundFromCachedURL soundPlayer;
    private SetRingtoneFromCachedURL ringtoneSetter;
    private final boolean ringtoneMode;
    /**
     * Items whose rows show a trash button. The whole list is replaced in updateTrashPositions and
     * read in getView, both under lock.
     */
    private List<ComplexSndPosition> trashPositions = new ArrayList<>();
    /**
     * Monitor object guarding trashPositions.
     */
    private final Integer lock = 0;
    /**
     * First visible row at the previous scroll callback, used to tell scrolling down from
     * scrolling up.
     */
    private int lastScrollPosition = 0;
    /**
     * User region passed to every remote load. If it starts out as the default region, it may be
     * read again after the consent update.
     */
    private Regions region;
    /**
     * Base positions of liked items. setLikeList fills it, and the like buttons change it and
     * store it through LikeList.
     */
    private ArrayList<Integer> likeList = new ArrayList<>();

    /**
     * Turns mostly horizontal flings on the list into a switch to the previous or next animal
     * type, with the direction mirrored for right-to-left languages.
     */
    public class ListViewOnGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Keeps the default behaviour, which does not consume a confirmed tap.
         */
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e)
        {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean super_result = false;
            try
            {
                // Example: a fling from x=100 to x=400 that drifts 50 px vertically gives
                // diffX=300. That beats both the vertical drift and the 200 px threshold, so with
                // more than 150 px/s of horizontal speed it counts as a swipe to the right.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    if ((Math.abs(diffX) > 200) && (Math.abs(velocityX) > 150))
                    {
                        if (diffX > 0)
                        {
                            // A swipe to the right means the previous type in left-to-right
                            // languages and the next type in right-to-left ones. The branch below
                            // mirrors this for a swipe to the left.
                            if (!LocaleManager.isRTL(activity.mLang))
                                activity.onChangeToPreviousAnimalsType();
                            else
                                activity.onChangeToNextAnimalsType();
                        }
                        else
                        {
                            if (LocaleManager.isRTL(activity.mLang))
                                activity.onChangeToPreviousAnimalsType();
                            else
                                activity.onChangeToNextAnimalsType();
                        }
                    }
                    // Any fling that is more horizontal than vertical is reported as handled, even
                    // one too short or slow to switch type. Through the touch listener this
                    // consumes the event.
                    super_result = true;
                }
            }
            catch (Exception exception)
            {
                // Any failure while reading the events is printed and leaves the fling reported as
                // unhandled.
                exception.printStackTrace();
            }
            return super_result;
        }
    }

	/**
	 * Replaces the whole trash set, copying the caller's list under the lock, then refreshes the
	 * rows so their trash buttons match. Rows are matched with contains, which relies on
	 * ComplexSndPosition equality.
	 */
	public void updateTrashPositions(List<ComplexSndPosition> positions)
    {
        synchronized(lock)
        {
            trashPositions.clear();
            trashPositions.addAll(positions);
        }
        notifyDataSetChanged();
    }

    /**
     * Needs the activity layout to be inflated already: the list and the fab always, and also the
     * app bar on versions below Lollipop. The adapter is attached last, after the cache, the
     * gesture handling and the scroll listener exist.
     */
    public Gallery(ImagesActivity activity, boolean fRingtoneMode)
    {
        this.activity = activity;
        ringtoneMode = fRingtoneMode;
        // Capacity is a quarter of the maximum heap, in kilobytes. Example: a 256 MB heap gives
        // 262144 KB, so the cache holds up to 65536 KB of bitmaps.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                // Entries are weighed in kilobytes to match the capacity unit. Because of integer
                // division, a bitmap smaller than 1024 bytes weighs 0.
                return bitmapSizeKb(key, value);
            }

            protected int bitmapSizeKb(String key, Bitmap value)
            {
                return value.getByteCount() / 1024;
            }
        };
        // Every touch on the list goes through this detector. The listener returns the detector's
        // answer, so flings it handles are consumed rather than passed on to the list.
        gestureDetector = new GestureDetectorCompat(activity, new ListViewOnGestureListener());
        touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch (View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // The consent request runs only when the user is in the default region. A successful
        // update reads the region again, while a failed update keeps the value already read.
        region = FileLoaderFromCachedURL.getUserRegion(activity);
        if (region == FileLoaderFromCachedURL.AmazonAWSHelper.AWS_DEFAULT_REGION)
        {
            String[] publisherIds = {"pub-0000000000000000"};
            ConsentInformation.getInstance(activity).requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
            {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus)
                {
                    region = FileLoaderFromCachedURL.getUserRegion(activity);
                }
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription)
                {
                }
            });
        }
        // Player and ringtone setter for versions that must be fetched before use; row versions
        // with extPosition 0 go to the activity instead.
        soundPlayer = new PlaySoundFromCachedURL(activity);
        ringtoneSetter = new SetRingtoneFromCachedURL(activity);
        ListView listView = activity.findViewById(R.id.gallery_list);
        final FloatingActionButton fab = activity.findViewById(R.id.fab);
        // From Lollipop on, the list takes part in nested scrolling and only the fab is toggled
        // here. Older versions collapse and expand the app bar by hand in the second listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            listView.setNestedScrollingEnabled(true);
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // Example: when the first visible row moves from 3 to 5 the fab hides, and
                    // from 5 to 4 it shows. If it stays at 5, nothing changes.
                    if (firstVisibleItem > lastScrollPosition)
                    {// downscroll
                        if (fab.isShown())
                            fab.hide();
                    }
                    else
                    {// upscroll
                        if (firstVisibleItem < lastScrollPosition)
                            if (!fab.isShown())
                                fab.show();
                    }
                    // Stored on every callback, so each direction check compares two consecutive
                    // scroll positions.
                    lastScrollPosition = firstVisibleItem;
                }
            });
        }
        else
        {
            final AppBarLayout appBarLayout = activity.findViewById(R.id.app_bar);
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    if (firstVisibleItem > lastScrollPosition)
                    {// downscroll
                        // Collapses the app bar with animation while scrolling down, and the
                        // upscroll branch expands it again.
                        appBarLayout.setExpanded(false, true);
                        if (fab.isShown())
                            fab.hide();
                    }
                    else
                    if (firstVisibleItem < lastScrollPosition)
                    {// upscroll
                        appBarLayout.setExpanded(true, true);
                        if (!fab.isShown())
                            fab.show();
                    }
                    lastScrollPosition = firstVisibleItem;
                }
            });
        }
        // A transparent cache colour hint keeps the list from painting a solid colour behind rows
        // while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnTouchListener(touchListener);
        // The only adapter instance. Every other method reaches it by casting the list's adapter
        // back to GalleryListViewAdapter.
        listView.setAdapter(new GalleryListViewAdapter());
    }

    /**
     * Appends a row at the end of the list. position is the item's base position, not its row
     * index. No refresh happens here, so after adding, the caller must call notifyDataSetChanged.
     */
    public void add(int position, String text, String wiki_link, int extPositionsCount, int imgSizeW, int imgSizeH, int itemResId)
    {
        GalleryListViewAdapter listViewAdapter = (GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter();
        listViewAdapter.addItem(position, text, wiki_link, extPositionsCount, imgSizeW, imgSizeH, itemResId);
    }

    public void clear()
    {
        // Pending fetches are cancelled before the rows are emptied and the list is redrawn.
        soundPlayer.cancel();
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).clearItems();
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Scrolls the list so the row at this index is selected.
     */
    public void setSelected(int position)
    {
        ((ListView)activity.findViewById(R.id.gallery_list)).setSelection(position);
    }

    /**
     * Marks one row as playing and stops any other row that was playing, so at most one row shows
     * the pause button.
     */
    public void setIsPlaying(int position)
    {
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).setPlayingItem(position, true);
    }

    /**
     * Stops only the given row and stamps its stop time, which stopVuMeter uses to let the meter
     * wind down. An index at or past the end is ignored. A negative index fails inside getItem,
     * and the failure is logged.
     */
    public void stopPlaying(int position)
    {
        GalleryListViewAdapter listViewAdapter = ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter());
        try
        {
            if (position < listViewAdapter.getCount())
            {
                listViewAdapter.getItem(position).itemIsPlaying = false;
                listViewAdapter.getItem(position).sndStoppedTime = SystemClock.uptimeMillis();
                listViewAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception e)
        {
            CatchException.logException(e);
        }
    }

    /**
     * Each start adds one entry to the row's download counter and each stop removes one. The
     * spinner stays visible until every start has been matched.
     */
    public void controlDownloadingProgress(int position, boolean fStart)
    {
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).setDownloadingProgress(position, fStart);
    }

    /**
     * The fetch happens inside the player, which reports back to this gallery and uses the current
     * region.
     */
    public void downloadAndPlaySoundFile(ComplexSndPosition cplxPosition, int position)
    {
        if (soundPlayer != null)
            soundPlayer.loadFileAndPlaySound(cplxPosition, position, this, region);
    }

    /**
     * Redraws every visible row from the adapter's current item state.
     */
    public void notifyDataSetChanged()
    {
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Copies the given ids into the gallery's own list and redraws so the like buttons match.
     */
    public void setLikeList(ArrayList<Integer> ll)
    {
        likeList.clear();
        likeList.addAll(ll);
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns the live list, so the caller's changes affect what rows show.
     */
    public ArrayList<Integer> getLikeList()
    {
        return likeList;
    }

    public boolean isShown()
    {
        return activity.findViewById(R.id.gallery_list).isShown();
    }

    /**
     * Both sorts reorder rows by displayed text using a collator for the app's locale and then
     * redraw. Row indexes used afterwards refer to the new order.
     */
    public void sortAscending()
    {
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).sortByTextAscending();
    }

    public void sortDescending()
    {
        ((GalleryListViewAdapter)((ListView)activity.findViewById(R.id.gallery_list)).getAdapter()).sortByTextDescending();
    }

    /**
     * Stops fetching, empties the rows, drops every cached bitmap and forgets the likes. The
     * stored like list is left as it is.
     */
    public void destroy()
    {
        this.clear();
        bitmapCache.evictAll();
        likeList.clear();
    }

    /**
     * Holds one ItemData per row and binds it into recycled row views. It also keeps the per-row
     * flags for playing, ringtone panel, download counter and VU meter that the Gallery methods
     * change.
     */
    public class GalleryListViewAdapter extends BaseAdapter
    {
        /**
         * Row order is list order. Every index passed to the methods below is an index into this
         * list.
         */
        private ArrayList<ItemData> items = new ArrayList<>();

        private void addItem(int position, String txt, String wikiLink, int extPositionsCount, int imgSizeW, int imgSizeH, int resId)
        {
            // The item gets its base position and its index at the moment it is added, which is
            // the current list size.
            ItemData item = new ItemData(position, items.size(), txt, wikiLink, imgSizeW, imgSizeH, extPositionsCount, resId);
            items.add(item);
        }

        private void clearItems()
        {
            items.clear();
        }

        /**
         * Indexes past the end are ignored, and a stop with nothing pending is ignored too.
         * Example: two starts and one stop leave the counter at 1, so the spinner stays.
         */
        private void setDownloadingProgress(int position, boolean fStart)
        {
            if (position < items.size())
            {
                ItemData item = items.get(position);
                if (fStart)
                    item.showFileDownloadingProgress.add(true);
                else
                {
                    if (item.showFileDownloadingProgress.size() > 0)
                        item.showFileDownloadingProgress.remove(0);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * The meter winds down slowly only when it was running for this item's base position and
         * the sound stopped less than 200 ms ago. Otherwise it stops at once and is hidden.
         * Example: a row bound again 2 s after stopping gets the hidden meter.
         */
        private void stopVuMeter(VuMeterView vuMeter, ItemData item)
        {
            if ((item.isVuMeterActiveForSndPosition == item.cplxPosition.basePosition) &&
                    (SystemClock.uptimeMillis() - item.sndStoppedTime < 200))
            {// slow stop if there's sound or fast stop if there's no sound
                vuMeter.stop(true);
            }
            else
            {
                vuMeter.stop(false);
                vuMeter.setVisibility(View.GONE);
            }
            // Resetting the marker means a later bind of this row, such as after recycling or
            // scrolling, takes the fast stop path.
            item.isVuMeterActiveForSndPosition = NOT_ACTIVE;
        }

        /**
         * Sets the given row and clears the flag on any other playing row, stamping stop times for
         * the wind-down. Rows that do not change skip the redraw through continue. An index
         * outside the list just clears every row.
         */
        private void setPlayingItem(int position, boolean fIsPlaying)
        {
            for (int i=0; i<items.size(); i++)
            {
                ItemData item = items.get(i);
                if (i == position)
                {
                    item.itemIsPlaying = fIsPlaying;
                    if (!fIsPlaying)
                        item.sndStoppedTime = SystemClock.uptimeMillis();
                }
                else
                {
                    // reset other items if they're playing
                    if (item.itemIsPlaying)
                    {
                        item.itemIsPlaying = false;
                        item.sndStoppedTime = SystemClock.uptimeMillis();
                    }
                    else
                        continue;
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Opens or closes the ringtone panel on one row and closes it on any other. This keeps at
         * most one panel open, and only rows that change trigger a redraw.
         */
        private void setRingtoneSettingItem(int position, boolean fIsRingtoneSetting)
        {
            for (int i=0; i<items.size(); i++)
            {
                ItemData item = items.get(i);
                if (i == position)
                    item.itemIsRingtoneSetting = fIsRingtoneSetting;
                else
                {
                    // reset other items if they're in ringtone setting
                    if (item.itemIsRingtoneSetting)
                        item.itemIsRingtoneSetting = false;
                    else
                        continue;
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Shows a 20-block meter and records which base position it is running for, so stopVuMeter
         * can tell whether a slow stop applies.
         */
        private void startVuMeter(VuMeterView vuMeter, ItemData item)
        {
            vuMeter.setVisibility(View.VISIBLE);
            vuMeter.setBlockNumber(20);
            vuMeter.resume(true);
            item.isVuMeterActiveForSndPosition = item.cplxPosition.basePosition;
        }

        private void sortByTextAscending()
        {
            final Collator collator = Collator.getInstance(LocaleManager.getLocale(activity));
            Collections.sort(items, new Comparator<ItemData>()
            {
                @Override
                public int compare(ItemData item1, ItemData item2)
                {
                    // The collator orders text by the rules of the app locale rather than by raw
                    // character codes.
                    return collator.compare(item1.itemText, item2.itemText);
                }
            });
            notifyDataSetChanged();
        }

        private void sortByTextDescending()
        {
            final Collator collator = Collator.getInstance(LocaleManager.getLocale(activity));
            Collections.sort(items, new Comparator<ItemData>()
            {
                @Override
                public int compare(ItemData item1, ItemData item2)
                {
                    // Swapping the arguments gives the reverse of the ascending order.
                    return collator.compare(item2.itemText, item1.itemText);
                }
            });
            notifyDataSetChanged();
        }

        /**
         * Versions run from 0 to extPositionsCount inclusive, which makes count+1 pages and
         * matches the indicator dots. Example: with a count of 2 the steps are 0, 1, 2, 0.
         * Switching clears the download counter, stops sound and lets the activity recompute trash
         * positions, but the caller has to redraw.
         */
        public void changeToNextExtension(ItemData item)
        {
            int extPositionsCount = item.extPositionsCount;
            if (extPositionsCount > 0)
            {
                int nextExtPosition = item.cplxPosition.extPosition;
                if (nextExtPosition < extPositionsCount)
                    nextExtPosition++;
                else
                    nextExtPosition = 0;
                item.cplxPosition.extPosition = nextExtPosition;
                item.showFileDownloadingProgress.clear();
                activity.stopSound();
                activity.updateTrashAfterChangeExtension(item.cplxPosition);
            }
        }

        /**
         * Mirror of the next step: 0 wraps to extPositionsCount. Example: with a count of 2 the
         * steps are 0, 2, 1, 0.
         */
        public void changeToPreviousExtension(ItemData item)
        {
            int extPositionsCount = item.extPositionsCount;
            if (extPositionsCount > 0)
            {
                int previousExtPosition = item.cplxPosition.extPosition;
                if (previousExtPosition > 0)
                    previousExtPosition--;
                else
                    previousExtPosition = extPositionsCount;
                item.cplxPosition.extPosition = previousExtPosition;
                item.showFileDownloadingProgress.clear();
                activity.stopSound();
                activity.updateTrashAfterChangeExtension(item.cplxPosition);
            }
        }

        GalleryListViewAdapter()
        {
            items.clear();
        }

        @Override
        public ItemData getItem(int position)
        {
            // Returns null for an index past the end instead of throwing.
            if (position < items.size())
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so rows are identified only by their index.
            return 0;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        /**
         * Recycled views are reused and only a missing view is inflated. All listeners are set
         * again on every bind, so a recycled row never keeps callbacks for the item it showed
         * before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {// inflate the layout
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.gallery_list_item, null);
            }

            final ImageView imageView = view.findViewById(R.id.gallery_image);
            final ImageView pauseButton = view.findViewById(R.id.button_pause);
            final ImageView playButton = view.findViewById(R.id.button_play);

            final View ringtoneLayout = view.findViewById(R.id.ringtone_window);
            final ImageView ringtoneOpenButton = view.findViewById(R.id.button_ringtone);
            final ImageView ringtoneCloseButton = view.findViewById(R.id.button_ringtone_close);
            final ImageView trashButton = view.findViewById(R.id.button_trash);
            final ImageView ringtoneSetButton = view.findViewById(R.id.button_ringtone_set);

            final View ringtoneGlobalSettings = view.findViewById(R.id.ringtone_global);
            final View ringtoneContactSettings = view.findViewById(R.id.ringtone_contact);
            final View ringtoneAlarmSettings = view.findViewById(R.id.ringtone_alarm);
            final View ringtoneSmsSettings = view.findViewById(R.id.ringtone_sms);
            final FontTextView txtView = view.findViewById(R.id.gallery_text);
            final VuMeterView vuMeter = view.findViewById(R.id.vumeter);
            final InsLoadingView loadProgress = view.findViewById(R.id.picture_load_progress);
            final InsLoadingView fileDownloadProgress = view.findViewById(R.id.file_download_progress);
            final ImageView previousArrowButton = view.findViewById(R.id.button_previous);
            final ImageView nextArrowButton = view.findViewById(R.id.button_next);
            final ImageView wikiButton = view.findViewById(R.id.button_wiki);
            final CircleIndicator circleIndicator = view.findViewById(R.id.pageViewIndicator);
            final ImageView sendTranslationButton = view.findViewById(R.id.button_send_translation);
            final LottieAnimationView likeButton = view.findViewById(R.id.button_like);
            final FontTextView connectionError = view.findViewById(R.id.connection_error);
            // Hidden on each bind. The image loader is given this view for a failed download.
            connectionError.setVisibility(View.GONE);

            if (position >= items.size())
                return null;
            final ItemData item = items.get(position);
	    // Listeners capture the item's own position object. A later version change made through
	    // the arrows, which updates extPosition in place, is therefore seen when they fire.
	    final ComplexSndPosition cplxPosition = item.cplxPosition;

	    // Each ringtone option closes the panel and passes its own type code: 0 here, 1 contact, 2
	    // sms and 3 alarm. Version 0 is handed straight to the activity, while other versions go
	    // through the ringtone setter with this row and the region.
	    ringtoneGlobalSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setRingtoneSettingItem(position, false);
                    if (cplxPosition.extPosition == 0)
                        activity.setSoundAsRingtone(cplxPosition, 0);
                    else
                        ringtoneSetter.loadFileAndSetRingtone(cplxPosition, 0, position, Gallery.this, region);
                }
            });
            // Unlike the other options, choosing a contact ringtone also stops this row's
            // playback, cancels any fetch and stops the activity's sound.
            ringtoneContactSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setRingtoneSettingItem(position, false);
                    setPlayingItem(position, false);
                    if (cplxPosition.extPosition == 0)
                        activity.setSoundAsRingtone(cplxPosition, 1);
                    else
                        ringtoneSetter.loadFileAndSetRingtone(cplxPosition, 1, position, Gallery.this, region);
                    soundPlayer.cancel();
                    activity.stopSound();
                }
            });
            ringtoneSmsSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setRingtoneSettingItem(position, false);
                    if (cplxPosition.extPosition == 0)
                        activity.setSoundAsRingtone(cplxPosition, 2);
                    else
                        ringtoneSetter.loadFileAndSetRingtone(cplxPosition, 2, position, Gallery.this, region);
                }
            });
            ringtoneAlarmSettings.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setRingtoneSettingItem(position, false);
                    if (cplxPosition.extPosition == 0)
                        activity.setSoundAsRingtone(cplxPosition, 3);
                    else
                        ringtoneSetter.loadFileAndSetRingtone(cplxPosition, 3, position, Gallery.this, region);
                }
            });
            // Version 0 is played by the activity after any fetch is cancelled. Other versions
            // first stop the current sound, then the activity shows an interstitial and starts the
            // download.
            playButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
				public void onClick(View v)
				{
                    if (cplxPosition.extPosition == 0)
                    {// no need to download the sound file
                        soundPlayer.cancel();
                        activity.setFromGalleryClickOnPlay(position, cplxPosition);
                    }
                    else
                    {
                        activity.stopSound();
                        activity.showInterstitialAndDownloadAndPlaySound(position, cplxPosition);
                    }
				}
            });
            // The row is marked stopped first so that the redraw begins the meter's wind-down, and
            // then the fetch and the activity's sound are stopped.
            pauseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setPlayingItem(position, false);
                    soundPlayer.cancel();
                    activity.setFromGalleryClickOnPause(cplxPosition);
                }
            });
            ringtoneOpenButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setRingtoneSettingItem(position, true);
                }
            });
            ringtoneCloseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setRingtoneSettingItem(position, false);
                    activity.setFromGalleryClickOnRingtoneClose();
                }
            });
            // The one-tap set button gets a listener only in ringtone mode, using type code -1. In
            // the other mode the button is always hidden, so a recycled row never exposes a stale
            // listener.
            if (ringtoneMode)
                ringtoneSetButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (cplxPosition.extPosition == 0)
                            activity.setSoundAsRingtone(cplxPosition, -1);
                        else
                            ringtoneSetter.loadFileAndSetRingtone(cplxPosition, -1, position, Gallery.this, region);
                    }
                });
            trashButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.setFromGalleryClickOnTrash(cplxPosition);
                }
            });
            // Arrows are mirrored for right-to-left languages, so the arrow on the left always
            // moves toward the start. Any fetch in progress is cancelled before the version
            // changes.
            previousArrowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
				public void onClick(View v)
				{
                    soundPlayer.cancel();
                    if (!LocaleManager.isRTL(activity.mLang))
                        changeToPreviousExtension(item);
                    else
                        changeToNextExtension(item);
				}
            });
            nextArrowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    soundPlayer.cancel();
                    if (!LocaleManager.isRTL(activity.mLang))
                        changeToNextExtension(item);
                    else
                        changeToPreviousExtension(item);
                }
            });
            // A wiki link of "-" means none, and the button also depends on the activity's
            // setting.
            if (activity.showWikiButton() && !item.itemWikiLink.contentEquals("-"))
            {
                wikiButton.setVisibility(View.VISIBLE);
                wikiButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.setFromGalleryClickOnWiki(cplxPosition);
                    }
                });
            }
            else
                wikiButton.setVisibility(View.GONE);
            // While the ringtone panel is open, play and pause are hidden. In ringtone mode, only
            // the set button shows instead of the panel. The meter still follows the playing flag.
            if (item.itemIsRingtoneSetting)
            {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                if (ringtoneMode)
                {
                    ringtoneLayout.setVisibility(View.GONE);
                    ringtoneOpenButton.setVisibility(View.GONE);
                    ringtoneCloseButton.setVisibility(View.GONE);
                    ringtoneSetButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    ringtoneLayout.setVisibility(View.VISIBLE);
                    ringtoneOpenButton.setVisibility(View.GONE);
                    ringtoneCloseButton.setVisibility(View.VISIBLE);
                    ringtoneSetButton.setVisibility(View.GONE);
                }
                if (item.itemIsPlaying)
                    startVuMeter(vuMeter, item);
                else
                   stopVuMeter(vuMeter, item);
            }
            else
            {
                if (item.itemIsPlaying)
                {// item is playing
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    startVuMeter(vuMeter, item);
                }
                else
                {// item is not playing
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    stopVuMeter(vuMeter, item);
                }
                if (ringtoneMode)
                {
                    ringtoneSetButton.setVisibility(View.VISIBLE);
                    ringtoneLayout.setVisibility(View.GONE);
                    ringtoneOpenButton.setVisibility(View.GONE);
                    ringtoneCloseButton.setVisibility(View.GONE);
                }
                else
                {
                    ringtoneLayout.setVisibility(View.GONE);
                    ringtoneOpenButton.setVisibility(View.VISIBLE);
                    ringtoneCloseButton.setVisibility(View.GONE);
                    ringtoneSetButton.setVisibility(View.GONE);
                }
            }
            // Arrows and dots appear only when alternatives exist. Example: a count of 2 draws 3
            // dots with the current version highlighted.
            int buttonsVisibility = (item.extPositionsCount > 0 ? View.VISIBLE : View.GONE);
            previousArrowButton.setVisibility(buttonsVisibility);
            nextArrowButton.setVisibility(buttonsVisibility);
            circleIndicator.setVisibility(buttonsVisibility);
            if (buttonsVisibility == View.VISIBLE)
                circleIndicator.createIndicators(item.extPositionsCount+1, item.cplxPosition.extPosition);
            // initing trash button
            synchronized(lock)
            {
                // Read under the same lock used by updateTrashPositions, so a row never sees a
                // list that is half replaced.
                trashButton.setVisibility(trashPositions.contains(item.cplxPosition) ? View.VISIBLE : View.GONE);
            }
            // initing txtView view
            Bitmap bitmapToShow = null;
            // Example: the text #Robin# is shown as en: "Robin"" with no content description, and
            // tapping the text or the button offers to send a translation.
            if (item.itemText.contains(SWITCHING_TO_OTHER_TEXT_STYLE_SIGN))
            {
                txtView.setDifferentParameters();
                txtView.setText("en: " + item.itemText.replace(SWITCHING_TO_OTHER_TEXT_STYLE_SIGN, "\"") + "\"");
                txtView.setContentDescription("");
                sendTranslationButton.setVisibility(View.VISIBLE);
                sendTranslationButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    activity.setFromGalleryClickOnSendTranslation(cplxPosition);
                    }
                });
                txtView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.setFromGalleryClickOnSendTranslation(cplxPosition);
                    }
                });
            }
            else
            {
                // Plain text resets the style and clears both click listeners a recycled row may
                // have kept from a translation item.
                txtView.restoreDefaultParameters(activity);
                txtView.setText(item.itemText);
                txtView.setContentDescription(item.itemText);
                sendTranslationButton.setVisibility(View.GONE);
                sendTranslationButton.setOnClickListener(null);
                txtView.setOnClickListener(null);
            }
            // The animation runs from 0 to 0.5 for liking and from 0.5 to 1 for unliking. A liked
            // row therefore rests at 0.5, and an unliked row rests at 1, the end of the unlike
            // run.
            boolean isLiked = likeList.contains(cplxPosition.basePosition);
            likeButton.setSelected(isLiked);
            likeButton.cancelAnimation();
            likeButton.setMinAndMaxProgress(0f, 1f);
            likeButton.setSpeed(1.5f);
            likeButton.setProgress(likeList.contains(cplxPosition.basePosition) ? 0.5f : 1f);
            likeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v.isSelected())
                    {
                        // Every copy of the id is removed, so duplicates added earlier cannot
                        // leave the row liked.
                        while (likeList.contains(cplxPosition.basePosition))
                            likeList.remove(Integer.valueOf(cplxPosition.basePosition));
                        likeButton.setMinAndMaxProgress(0.5f, 1f);
                    }
                    else
                    {
                        likeList.add(cplxPosition.basePosition);
                        likeButton.setMinAndMaxProgress(0, 0.5f);
                    }
                    // The selected state is taken from the list after the change. The list is then
                    // stored and the activity is told the new state.
                    v.setSelected(likeList.contains(cplxPosition.basePosition));
                    likeButton.playAnimation();
                    LikeList.storeLikeList(activity.getApplicationContext(), likeList);
                    activity.setFromGalleryClickOnLike(likeList, v.isSelected());
                }
            });

            // initing image view
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Only the height comes from the item, so the row keeps its space before the picture
            // arrives.
            lp.height = item.imgSizeHeight;
            String fileName = "";
            int resId = 0;
            String bitmapCacheKey;
            // Version 0 uses the bundled resource and keys the cache by its id. Other versions use
            // a downloaded webp file keyed by its path.
            if (item.cplxPosition.extPosition == 0)
            {
                resId = item.itemResId;
                bitmapCacheKey = String.valueOf(resId);
            }
            else
            {
                fileName = activity.getUnmaskedFileName(item.cplxPosition);
                bitmapCacheKey = ImageFileLoader.buildWebpFilePath(activity, fileName);
            }
            if (bitmapCache != null)
            {
                bitmapToShow = bitmapCache.get(bitmapCacheKey);
                if (bitmapToShow != null)
                    imageView.setImageBitmap(bitmapToShow);
            }
            // On a cache miss the row shows a dark placeholder and the loading spinner. The holder
            // on the image view gives the loader the spinner and this row index. Pictures are
            // decoded as RGB_565, which uses 2 bytes per pixel.
            if (bitmapToShow == null)
            {   // there's no bitmapToShow in the cache so set the backgroung and the progress bar for the ImageView while loading
                imageView.setBackgroundColor(Color.parseColor("#2A2A2A"));
                ImageHolder imageViewHolder = new ImageHolder();
                imageViewHolder.progress = loadProgress;
                imageViewHolder.position = position;
                imageView.setTag(imageViewHolder);
                loadProgress.setVisibility(View.VISIBLE);
                if (item.cplxPosition.extPosition == 0)
                    BitmapLoaderFromResource.loadBitmap(activity, resId, imageView, item.imgSizeWidth, item.imgSizeHeight, Bitmap.Config.RGB_565, bitmapCache);
                else
                    ImageFileLoader.loadImage(activity, fileName, imageView, connectionError, item.imgSizeWidth, item.imgSizeHeight, Bitmap.Config.RGB_565, bitmapCache, region);
            }
            else
                loadProgress.setVisibility(View.GONE);
            // The download spinner shows while any start from controlDownloadingProgress is still
            // unmatched.
            if (item.showFileDownloadingProgress.size() > 0)
                fileDownloadProgress.setVisibility(View.VISIBLE);
            else
                fileDownloadProgress.setVisibility(View.GONE);
            return view;
        }
    }
}
