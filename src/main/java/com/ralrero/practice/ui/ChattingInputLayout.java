/*
 * A chat input panel that shares one ViewPager between a "more" page of four action buttons and
 * pages of emoji grids. After inflation, onFinishInflate loads the emoji lists and builds the
 * views in a fixed order: view lookups, emoji pages, page dots (which need the page list), then
 * the action grid, which also installs the "more" adapter. The emoji pager has a blank page at
 * each end, so pager position minus one selects the FaceAdapter, and the page listener moves back
 * off the blanks. Tapping an emoji appends its face span to the text box, or, for the delete item,
 * removes a character or a bracketed token.
 */
package com.ralrero.practice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrero.practice.MyLocationActivity;
import com.ralrero.practice.R;
import com.ralrero.practice.adapter.EmojiPagerAdapter;
import com.ralrero.practice.adapter.FaceAdapter;
import com.ralrero.practice.domain.ChatEmoji;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面输入区：表情、图片、拍照、位置
 *
 */
public class ChattingInputLayout extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Request codes passed to startActivityForResult in moreClick; the results come back to the
     * host Activity's onActivityResult.
     */
    public static final int PHOTO_SUCCESS = 1000;
    public static final int CAMERA_SUCCESS = 2000;
    private Context context;
    /**
     * Shared pager whose adapter Init_Data switches between moreAdapter and expressAdapter.
     */
    private ViewPager chatting_viewpager;
    private LinearLayout chatting_page_select;
    private RelativeLayout chatting_more_grid;
    /**
     * Container of the whole panel; onClick and hideFaceView show or hide it through its
     * visibility.
     */
    private View faceView;
    /**
     * One list per emoji page, taken from FaceConversionUtil; each becomes a GridView whose
     * FaceAdapter sits at the same index in faceAdapters.
     */
    private ArrayList<ArrayList<ChatEmoji>> emojis;
    private List<FaceAdapter> faceAdapters;
    /**
     * Emoji pager pages: a blank view, one grid per emoji list, then another blank view;
     * pointViews holds one dot per entry.
     */
    private ArrayList<View> pageViews;
    private ArrayList<RelativeLayout> gridMore;
    private PagerAdapter moreAdapter;
    private ArrayList<ImageView> pointViews;
    private EmojiPagerAdapter expressAdapter;
    private OnCorpusSelectedListener mListener;
    private Activity mActivity;
    /**
     * Index into faceAdapters of the emoji page on screen, equal to pager position minus one
     * because of the leading blank page.
     */
    private int current;
    private EditText et_chatting_text;
    private Button btn_more_express, btn_more_album, btn_more_photo, btn_more_location;

    public interface OnCorpusSelectedListener {
        void onCorpusSelected(ChatEmoji emoji);

        void onCorpusDeleted();
    }

    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        mListener = listener;
    }

    public ChattingInputLayout(Context context) {
        super(context);
        current = 0;
        this.context = context;
        // The context must be an Activity because startActivityForResult is called on it; any
        // other Context makes this cast throw ClassCastException, in all three constructors.
        mActivity = (Activity) context;
    }

    public ChattingInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        current = 0;
        this.context = context;
        mActivity = (Activity) context;
    }

    public ChattingInputLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        current = 0;
        this.context = context;
        mActivity = (Activity) context;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        // The emoji lists must be loaded before onCreate, since Init_viewPager builds one page per
        // list.
        emojis = FaceConversionUtil.getInstace().emojiLists;
        onCreate();
    }

    private void onCreate() {
        // The order matters: Init_Point reads pageViews from Init_viewPager and the dot container
        // from Init_View, and initMoreView ends by calling Init_Data(false), which needs gridMore.
        Init_View();
        Init_viewPager();
        Init_Point();
        initMoreView();
    }

    /**
     * Handles the four buttons on the action grid.
     */
    private View.OnClickListener moreClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView mChatting_voice = (ImageView) findViewById(R.id.iv_chatting_sound);
            // If the voice icon is hidden, the bar is first put back into text mode: the voice
            // icon and edit box are shown, the keyboard icon and say button are hidden, and the
            // more button is placed right of the voice icon.
            if (!mChatting_voice.isShown()) {
                mChatting_voice.setVisibility(View.VISIBLE);
                LayoutParams para = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                findViewById(R.id.iv_chatting_keyboard).setVisibility(View.GONE);
                para.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_sound);
                para.addRule(RelativeLayout.CENTER_VERTICAL);
                findViewById(R.id.iv_chatting_more).setLayoutParams(para);
                findViewById(R.id.ll_chatting_edit).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_chatting_say).setVisibility(View.GONE);
            }
            switch (v.getId()) {
                case R.id.btn_more_express:
                    // Switches the pager to the emoji pages and shows the dots.
                    Init_Data(true);
                    chatting_page_select.setVisibility(View.VISIBLE);
                    break;
                case R.id.btn_more_album:
                    Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                    getImage.addCategory(Intent.CATEGORY_OPENABLE);
                    getImage.setType("image/*");
                    mActivity.startActivityForResult(getImage, PHOTO_SUCCESS);
                    break;
                case R.id.btn_more_photo:
                    Intent getImageByCamera = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    mActivity.startActivityForResult(getImageByCamera, CAMERA_SUCCESS);
                    break;
                case R.id.btn_more_location:
                    Intent location = new Intent(mActivity, MyLocationActivity.class);
                    // The same value, 2006, is sent both as the "location" extra and as the
                    // request code.
                    location.putExtra("location", 2006);
                    mActivity.startActivityForResult(location, 2006);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the panel and always resets the pager to the action grid, so reopening the
            // panel shows the actions rather than the emojis.
            case R.id.iv_chatting_more:
                if (faceView.getVisibility() == View.VISIBLE)
                    faceView.setVisibility(View.GONE);
                else
                    faceView.setVisibility(View.VISIBLE);
                Init_Data(false);
                break;
            // Tapping the text box only closes the panel; it never opens it.
            case R.id.et_chatting_text:
                if (faceView.getVisibility() == View.VISIBLE)
                    faceView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when the panel was visible and has just been hidden, and false when
     * nothing changed.
     */
    public boolean hideFaceView() {
        // 隐藏表情选择框
        boolean flag = false;
        if (faceView.getVisibility() == View.VISIBLE) {
            faceView.setVisibility(View.GONE);
            flag = true;
        }
        return flag;
    }

    private void Init_View() {
        chatting_viewpager = (ViewPager) findViewById(R.id.chatting_viewpager);
        et_chatting_text = (EditText) findViewById(R.id.et_chatting_text);
        chatting_page_select = (LinearLayout) findViewById(R.id.chatting_page_select);
        et_chatting_text.setOnClickListener(this);
        findViewById(R.id.iv_chatting_more).setOnClickListener(this);
        faceView = findViewById(R.id.ll_facechoose);
    }

    private void Init_viewPager() {
        pageViews = new ArrayList<View>();
        // 左侧添加空页
        View nullView1 = new View(context);
        // 设置透明背景
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView1);

        faceAdapters = new ArrayList<FaceAdapter>();
        // Each emoji list becomes an 8-column grid with a transparent background and selector.
        // Every grid shares this view as its item listener, so onItemClick relies on current to
        // find which adapter was tapped.
        for (int i = 0; i < emojis.size(); i++) {
            GridView view = new GridView(context);
            FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
            view.setAdapter(adapter);
            faceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            view.setNumColumns(8);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(Color.TRANSPARENT);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }
        // 右边添加空页
        View nullView2 = new View(context);
        // 设置透明背景
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }

    private void Init_Point() {
        pointViews = new ArrayList<ImageView>();
        ImageView imageView;
        // One dot per page, blank pages included, so dot indexes match pager positions. The two
        // blank-page dots are GONE, and dot 1, the first emoji page, starts focused; sizes and
        // margins are raw pixels.
        for (int i = 0; i < pageViews.size(); i++) {
            imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.page_unfocused);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            chatting_page_select.addView(imageView, layoutParams);
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.page_focused);
            }
            pointViews.add(imageView);
        }
    }

    /**
     * A false flag shows the action grid and true shows the emoji pages; each adapter is created
     * once and reused on later switches.
     */
    private void Init_Data(boolean flag) {
        if (!flag) {
            chatting_page_select.setVisibility(View.GONE);
            if (moreAdapter == null) {
                // A one-page adapter over gridMore that adds and removes the same inflated grid as
                // the pager asks.
                moreAdapter = new PagerAdapter() {

                    @Override
                    public boolean isViewFromObject(View arg0, Object arg1) {
                        return arg0 == arg1;
                    }

                    @Override
                    public int getCount() {
                        return gridMore.size();
                    }

                    @Override
                    public void destroyItem(View container, int position, Object object) {
                        ((ViewPager) container).removeView(gridMore.get(position));
                    }

                    @Override
                    public Object instantiateItem(View container, int position) {
                        ((ViewPager) container).addView(gridMore.get(position));
                        return gridMore.get(position);
                    }

                };
            }
            chatting_viewpager.setAdapter(moreAdapter);
        } else {
            if (expressAdapter == null) {
                expressAdapter = new EmojiPagerAdapter(pageViews);
            }
            chatting_viewpager.setAdapter(expressAdapter);
            // Position 1 is the first emoji grid, since 0 is the blank page; current is reset to
            // match.
            chatting_viewpager.setCurrentItem(1);
            current = 0;

            chatting_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    // Landing on a blank edge page moves back to the nearest grid and focuses its
                    // dot. For example, with three emoji lists the positions run 0 to 4 with grids
                    // at 1 to 3, so selecting 4 jumps to 3 and selecting 0 jumps to 1.
                    current = arg0 - 1;
                    draw_Point(arg0);
                    if (arg0 == (pointViews.size() - 1) || arg0 == 0) {
                        if (arg0 == 0) {
                            chatting_viewpager.setCurrentItem(arg0 + 1);
                            pointViews.get(1).setBackgroundResource(R.drawable.page_focused);
                        } else {
                            chatting_viewpager.setCurrentItem(arg0 - 1);
                            pointViews.get(arg0 - 1).setBackgroundResource(R.drawable.page_focused);
                        }
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

            });
        }

    }

    private void initMoreView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        gridMore = new ArrayList<RelativeLayout>(1);
        chatting_more_grid = (RelativeLayout) inflater.inflate(R.layout.chatting_more_grid, null);
        btn_more_express = (Button) chatting_more_grid.findViewById(R.id.btn_more_express);
        btn_more_album = (Button) chatting_more_grid.findViewById(R.id.btn_more_album);
        btn_more_photo = (Button) chatting_more_grid.findViewById(R.id.btn_more_photo);
        btn_more_location = (Button) chatting_more_grid.findViewById(R.id.btn_more_location);
        btn_more_express.setOnClickListener(moreClick);
        btn_more_album.setOnClickListener(moreClick);
        btn_more_photo.setOnClickListener(moreClick);
        btn_more_location.setOnClickListener(moreClick);
        gridMore.add(chatting_more_grid);
        Init_Data(false);
    }

    public void draw_Point(int index) {
        // Starts at 1 because dot 0 belongs to the hidden left blank page; only the dot at index
        // is focused and the rest are unfocused.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.page_focused);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.page_unfocused);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is within the tapped grid, so this assumes that grid is the page on screen,
        // whose adapter current selects.
        ChatEmoji emoji = (ChatEmoji) faceAdapters.get(current).getItem(position);
        // For the delete item, nothing is removed when the cursor is at position 0.
        if (emoji.getId() == R.drawable.f_del) {
            int selection = et_chatting_text.getSelectionStart();
            String text = et_chatting_text.getText().toString();
            if (selection > 0) {
                String text2 = text.substring(selection - 1);
                // text2 runs from the character before the cursor to the end, so it equals "]"
                // only when the cursor is at the end and the text ends with "]". The text from the
                // last "[" to the cursor is then removed as one token: "hi[smile]" with the cursor
                // at 9 loses positions 2 to 9, leaving "hi".
                if ("]".equals(text2)) {
                    int start = text.lastIndexOf("[");
                    int end = selection;
                    // 没有配对的"["时按普通字符删除
                    if (start >= 0) {
                        et_chatting_text.getText().delete(start, end);
                        return;
                    }
                }
                // Otherwise only the single character before the cursor is deleted.
                et_chatting_text.getText().delete(selection - 1, selection);
            }
        }
        // Any item with non-empty character text is reported to the listener, if one is set, and
        // appended at the end of the text box as a face span, whatever the cursor position.
        if (!TextUtils.isEmpty(emoji.getCharacter())) {
            if (mListener != null)
                mListener.onCorpusSelected(emoji);
            SpannableString spannableString = FaceConversionUtil.getInstace().addFace(getContext(), emoji.getId(), emoji.getCharacter());
            et_chatting_text.append(spannableString);
        }
    }
}
