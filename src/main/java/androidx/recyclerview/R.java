package androidx.recyclerview;

public final class R {

  private R() {}

  public static final class attr {

    public static int fastScrollEnabled;
    public static int fastScrollHorizontalThumbDrawable;
    public static int fastScrollHorizontalTrackDrawable;
    public static int fastScrollVerticalThumbDrawable;
    public static int fastScrollVerticalTrackDrawable;
    public static int layoutManager;
    public static int reverseLayout;
    public static int spanCount;
    public static int stackFromEnd;
    static {
      fastScrollEnabled = 0x7f04008a;
      fastScrollHorizontalThumbDrawable = 0x7f04008b;
      fastScrollHorizontalTrackDrawable = 0x7f04008c;
      fastScrollVerticalThumbDrawable = 0x7f04008d;
      fastScrollVerticalTrackDrawable = 0x7f04008e;
      layoutManager = 0x7f0400b5;
      recyclerViewStyle = 0x7f0400ed;
      reverseLayout = 0x7f0400f3;
      spanCount = 0x7f040112;
      stackFromEnd = 0x7f040118;
    }

    private attr() {}

    public static int recyclerViewStyle;
  }

  public static final class dimen {

    public static int fastscroll_default_thickness;
    public static int fastscroll_margin;
    public static int fastscroll_minimum_range;
    public static int item_touch_helper_max_drag_scroll_per_frame;
    public static int item_touch_helper_swipe_escape_max_velocity;
    public static int item_touch_helper_swipe_escape_velocity;
    static {
      fastscroll_default_thickness = 0x7f07007d;
      fastscroll_margin = 0x7f07007e;
      fastscroll_minimum_range = 0x7f07007f;
      item_touch_helper_max_drag_scroll_per_frame = 0x7f070087;
      item_touch_helper_swipe_escape_max_velocity = 0x7f070088;
      item_touch_helper_swipe_escape_velocity = 0x7f070089;
    }

    private dimen() {}
  }

  public static final class id {

    public static int item_touch_helper_previous_elevation;
    static {
      item_touch_helper_previous_elevation = 0x7f0a00d7;
    }

    private id() {}
  }

  public static final class styleable {

    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    /** Attributes that can be used with a RecyclerView, indexed by the RecyclerView_* constants. */
    public static int[] RecyclerView = {
      0x010100c4, 0x010100eb, 0x010100f1, 0x7f04008a,
      0x7f04008b, 0x7f04008c, 0x7f04008d, 0x7f04008e,
      0x7f0400b5, 0x7f0400f3, 0x7f040112, 0x7f040118
    };

    private styleable() {}
  }
}
