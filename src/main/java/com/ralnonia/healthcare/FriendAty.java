/*
 * Shows the signed-in user's family list as a swipeable list and handles family requests through
 * posts to controller/hc/family.php. allFamily loads accepted members into PackageAdapter, with
 * the user's own row first, and merges pending notices into msgLst. A message button, animated by
 * a handler tick that posts itself again, opens a dialog over msgLst where requests are accepted,
 * rejected or dismissed; what 1 handler messages carry JSON notices that update msgLst while the
 * screen is open. Swiping a row reveals buttons to edit its remark (updataFamily) or remove the
 * member (delFamily), and the add dialogs check a phone number before sending addFamily. Tapping a
 * row puts the member in MApplication.reportUser and opens HealthCareAty, and back() puts the
 * current user back there.
 */
package com.ralnonia.healthcare;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.ralnonia.healthcare.net.HttpRestClient;
import com.ralnonia.healthcare.obj.User;
import com.ralnonia.healthcare.swipelistview.listview.BaseSwipeListViewListener;
import com.ralnonia.healthcare.swipelistview.listview.SwipeListView;
import com.ralnonia.healthcare.utils.Utils;
import com.ralnonia.healthcare.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that keeps all screen state in fields, so the handler, both adapters, the dialogs and
 * the HTTP callbacks all work on the same views and lists.
 */
public class FriendAty extends FragmentActivity {

    /**
     * Set in onCreate to the newest instance, and cleared when that instance is destroyed.
     */
    public static FriendAty mFriendAty = null;
    /**
     * Message button, hidden until msgLst has entries. The animation tick only posts itself again
     * while this is non-null, and initView assigns it before posting the first tick.
     */
    ImageButton btn_msg = null;
    /**
     * Status line above the list. It shows loading text at start, becomes a tap-to-retry notice
     * through onErr, and is hidden after a good family reply.
     */
    TextView lazz_notify = null;

    /**
     * Title bar whose measured height, plus 40 pixels, becomes the top margin of the add, message
     * and send dialogs so they open below it.
     */
    RelativeLayout _title_friend_layout;

    /**
     * Handler with two message kinds: what 0 drives the message-button animation and what 1
     * carries one family notice as a JSON string in msg.obj.
     */
    public Handler handler;

    public FriendAty() {
        // The handler is built in the constructor, so it already exists when initView posts the
        // first animation tick. The no-argument Handler binds to the looper of the thread that
        // constructs the activity.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Map<String, String> item = null;
                    // msg.obj must be a String holding JSON with account and action keys. A
                    // missing key or bad JSON throws JSONException, which is only printed, so that
                    // message is dropped with msgLst unchanged.
                    String value = (String) msg.obj;
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        String account = jsonObject.getString("account");
                        String action = jsonObject.getString("action");
                        // Each action becomes a {fromAccount, status} map: add gives status 0,
                        // accept gives 1 and reject gives 2. An action string other than these
                        // three changes nothing.
                        if (action.equals("add")) {
                            item = new HashMap<String, String>();
                            item.put("fromAccount", account);
                            item.put("status", "0");
                            // HashMap equality compares every entry, so a notice is skipped only
                            // when the same account with the same status is already listed. For
                            // example, an add for A (status 0) followed by an accept for A (status
                            // 1) leaves two entries for A.
                            if (!msgLst.contains(item)) {
                                msgLst.add(item);
                            }
                            // At this point the list holds at least the item just checked, so the
                            // button is made visible.
                            if (msgLst.size() > 0) {
                                if (btn_msg != null) {
                                    btn_msg.setVisibility(View.VISIBLE);
                                }

                            } else {
                                if (btn_msg != null) {
                                    btn_msg.setVisibility(View.GONE);
                                }
                            }

                        } else if (action.equals("accept")) {
                            // Accept notices get status 1, which the message dialog shows with a
                            // single finish button.
                            item = new HashMap<String, String>();
                            item.put("fromAccount", account);
                            item.put("status", "1");
                            if (!msgLst.contains(item)) {
                                msgLst.add(item);
                            }
                            if (msgLst.size() > 0) {
                                if (btn_msg != null) {
                                    btn_msg.setVisibility(View.VISIBLE);
                                }

                            } else {
                                if (btn_msg != null) {
                                    btn_msg.setVisibility(View.GONE);
                                }
                            }
                            // An accepted request means a new member, so the whole family list is
                            // fetched again to show it.
                            allFamily();
                        } else if (action.equals("reject")) {
                            // Reject notices get status 2; unlike accept, the family list is not
                            // reloaded.
                            item = new HashMap<String, String>();
                            item.put("fromAccount", account);
                            item.put("status", "2");
                            if (!msgLst.contains(item)) {
                                msgLst.add(item);
                            }
                            if (msgLst.size() > 0) {
                                if (btn_msg != null) {
                                    btn_msg.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (btn_msg != null) {
                                    btn_msg.setVisibility(View.GONE);
                                }

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Animation tick: each tick shows one frame and posts the next tick 100 ms later.
                // A full cycle is five ticks, 500 ms.
                if (msg.what == 0) {
                    if (btn_msg != null) {
                        // MSG_BTN_NUM steps 0, 1, 2, 3, 4 and then wraps to 0. States 3 and 4 both
                        // show laba4, so the last frame stays up for two ticks, 200 ms.
                        switch (MSG_BTN_NUM) {
                            case 0:
                                btn_msg.setImageResource(R.drawable.laba1);
                                MSG_BTN_NUM = 1;
                                break;
                            case 1:
                                btn_msg.setImageResource(R.drawable.laba2);
                                MSG_BTN_NUM = 2;
                                break;
                            case 2:
                                btn_msg.setImageResource(R.drawable.laba3);
                                MSG_BTN_NUM = 3;
                                break;
                            case 3:
                                btn_msg.setImageResource(R.drawable.laba4);
                                MSG_BTN_NUM = 4;
                                break;
                            case 4:
                                btn_msg.setImageResource(R.drawable.laba4);
                                MSG_BTN_NUM = 0;
                                break;
                            default:
                                break;
                        }

                        // The next tick is posted inside the btn_msg null check, so the loop stops
                        // if a tick finds no button. onDestroy removes any tick still queued.
                        Message message = FriendAty.this.handler
                                .obtainMessage(0);
                        FriendAty.this.handler.sendMessageDelayed(message, 100);
                    }
                }
            }

        };

    }

    /**
     * Frame index for the message-button animation; the tick handler keeps it between 0 and 4.
     */
    private int MSG_BTN_NUM = 0;

    /**
     * Sleep grade from the launching Intent extra grade_sleep, 0 when absent. allFamily copies it
     * into the sleep_grade of the user's own row.
     */
    private int grade_sleep = 0;
    /**
     * Page name given to the analytics agent; onResume and onPause pass the same name so page
     * start and page end match.
     */
    private final String mPageName = "FriendAty";

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference is set before any view exists, so it points to this instance for as
        // long as the instance lives, until onDestroy clears it.
        mFriendAty = this;
        // Read before initView sends the family request, whose reply copies this value into the
        // own row.
        grade_sleep = getIntent().getIntExtra("grade_sleep", 0);
        setContentView(R.layout.fragment_friend);
        initView();
    }

    /**
     * Adapter for the family list. Each successful allFamily reply replaces its whole data list.
     */
    private PackageAdapter adapter;
    /**
     * List the adapter is built with. Once allFamily assigns a new list to adapter.data, this
     * field and adapter.data are different lists.
     */
    private List<Map<String, String>> data;
    /**
     * Request code that onActivityResult handles; a result for it applies the swipe settings
     * again.
     */
    private static final int REQUEST_CODE_SETTINGS = 0;
    /**
     * Family list view whose rows reveal edit and delete buttons when swiped left.
     */
    private SwipeListView swipeListView;

    /**
     * Wires the screen in a fixed order. The adapter and its click callback are in place before
     * the list shows rows, the animation starts once btn_msg is found, then swipe settings are
     * applied and the first family request is sent.
     */
    public void initView() {
        lazz_notify = (TextView) findViewById(R.id.lazz_notify);
        // The notice reads as loading until allFamily either hides it or turns it into the retry
        // notice.
        lazz_notify.setText(getResources().getString(R.string.loading));
        _title_friend_layout = (RelativeLayout) findViewById(R.id._title_friend_layout);
        data = new ArrayList<Map<String, String>>();
        adapter = new PackageAdapter(FriendAty.this, data);
        swipeListView = (SwipeListView) findViewById(R.id.example_lv_list);
        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onClickFrontView(int position) {
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Positions arrive sorted from high to low, so each removal leaves the lower
                // indices valid. For [5, 2], index 5 is removed before index 2.
                for (int position : reverseSortedPositions) {
                    data.remove(position);
                }
                adapter.notifyDataSetChanged();
            }

        });
        // The callback must be set before rows appear, because the avatar, title and grade icon
        // listeners in each row call it without a null check.
        adapter.setonAdapterClickLinstener(new onAdapterClickLinstener() {
            @Override
            public void onClick(int position) {
                // Position 0 is always the user's own row, so a tap on its avatar, title or grade
                // icon opens nothing.
                if (position != 0) {
                    User user = new User();
                    user.setAvatar(adapter.data.get(position).get("avatar"));
                    user.setAccount(adapter.data.get(position).get("toAccount"));
                    user.setNickname(adapter.data.get(position).get("nickname"));
                    user.setMac(adapter.data.get(position).get("device_mac"));
                    // Numeric fields arrive as server strings. Any parse failure, including a
                    // missing key that yields null, falls back to 0; for example an age of "" or
                    // "abc" becomes 0.
                    try {
                        user.setHr_max(Integer.parseInt(adapter.data.get(position).get("hr_max")));
                    } catch (Exception ex) {
                        user.setHr_max(0);
                    }
                    try {
                        user.setHr_min(Integer.parseInt(adapter.data.get(position).get("hr_min")));
                    } catch (Exception ex) {
                        user.setHr_min(0);
                    }
                    try {
                        user.setRr_max(Integer.parseInt(adapter.data.get(position).get("rr_max")));
                    } catch (Exception ex) {
                        user.setRr_max(0);
                    }
                    try {
                        user.setRr_min(Integer.parseInt(adapter.data.get(position).get("rr_min")));
                    } catch (Exception ex) {
                        user.setRr_min(0);
                    }
                    try {
                        user.setAge(Integer.parseInt(adapter.data.get(position).get("age")));
                    } catch (Exception ex) {
                        user.setAge(0);
                    }
                    user.setSex(adapter.data.get(position).get("sex"));
                    // The chosen member is handed over in this static field; the Intent itself
                    // carries no extras.
                    com.ralnonia.healthcare.MApplication.reportUser = user;
                    Intent intent = new Intent();
                    intent.setClass(FriendAty.this
                            .getApplicationContext(), HealthCareAty.class);
                    FriendAty.this.startActivity(intent);
                }
            }
        });
        swipeListView.setDivider(null);
        swipeListView.setAdapter(adapter);
        // Found before the first tick is posted, so the animation loop starts with a non-null
        // button and keeps running.
        btn_msg = (ImageButton) findViewById(R.id.btn_msg);
        // start the blinking animation of the message button
        Message message = FriendAty.this.handler.obtainMessage(0);
        FriendAty.this.handler.sendMessageDelayed(message, 100);

        // Hidden at first; allFamily or a what 1 message shows it once msgLst has entries.
        btn_msg.setVisibility(View.GONE);
        btn_msg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null view is passed because on_msg_list_dialog does not read its argument.
                on_msg_list_dialog(null);
            }
        });
        // Swipe behaviour is set before allFamily's reply fills the list.
        reload();
        allFamily();
    }

    /**
     * Turns the status line into a retry control: a tap shows loading again and repeats allFamily.
     * Only the text and the listener change, so a notice that an earlier success hid stays hidden.
     */
    public void onErr() {
        lazz_notify.setText(getResources().getString(R.string.network_slow));
        lazz_notify.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lazz_notify.setText(getResources().getString(R.string.loading));
                allFamily();
            }
        });
    }

    /**
     * Asks the server to remove the member given by fromAccount and toAccount. The caller removes
     * the row on screen before the reply comes, and the reply is only logged, so the list does not
     * wait for the server.
     */
    public void delFamily(Map<String, String> mapAcction) {
        RequestParams params = new RequestParams();
        params.put("fromAccount", mapAcction.get("fromAccount"));
        params.put("toAccount", mapAcction.get("toAccount"));
        // ClientType and DeviceType are taken from the map; the callers in this class pass android
        // and hc.
        params.put("ClientType", mapAcction.get("ClientType"));
        params.put("DeviceType", mapAcction.get("DeviceType"));

        // Each request carries HttpRestClient.TOKEN, and the query string picks the server action:
        // del, add, modify, accept, reject and all are used across this class.
        HttpRestClient.post("controller/hc/family.php?action=del", params,
                HttpRestClient.TOKEN,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        super.onSuccess(statusCode, headers, response);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        super.onSuccess(statusCode, headers, responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.d("HC", String.valueOf(statusCode));
                        int resultCode = 0;
                        try {
                            resultCode = response.getInt("resultcode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                });

    }

    /**
     * Sends a family request and reports progress on send_txt_view: gray confirmation text while
     * pending, then gray success text, red user-exists text or red error text. Both dialog and
     * send_txt_view may be null.
     */
    public void addFamily(Map<String, String> mapAcction, final Dialog dialog,
                          final TextView send_txt_view) {
        // The pending text is set before the request, so it stays on screen whenever no reply
        // branch below changes it.
        if (send_txt_view != null) {
            send_txt_view.setTextColor(Color.GRAY);
            send_txt_view.setText(getResources().getString(R.string.send_confirmation));
        }
        RequestParams params = new RequestParams();
        params.put("fromAccount", mapAcction.get("fromAccount"));
        params.put("comment", mapAcction.get("comment"));
        params.put("toAccount", mapAcction.get("toAccount"));
        params.put("msg", mapAcction.get("msg"));
        // relation must be an integer string; otherwise parseInt throws NumberFormatException
        // before any request is sent. on_send_msg_dialog always passes 0.
        params.put("relation", Integer.parseInt(mapAcction.get("relation")));
        params.put("ClientType", mapAcction.get("ClientType"));
        params.put("DeviceType", mapAcction.get("DeviceType"));

        HttpRestClient.post("controller/hc/family.php?action=add", params,
                HttpRestClient.TOKEN,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        onErr(send_txt_view);

                    }

                    // Shows the red send-error text on the captured title view when one was given.
                    public void onErr(TextView send_txt) {
                        if (send_txt_view != null) {
                            send_txt_view.setTextColor(Color.RED);
                            send_txt_view.setText(getResources().getString(R.string.send_error));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        onErr(send_txt_view);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        onErr(send_txt_view);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        super.onSuccess(statusCode, headers, response);
                        // A reply parsed as a JSON array instead of an object is shown as a send
                        // error.
                        onErr(send_txt_view);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        super.onSuccess(statusCode, headers, responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // resultcode stays 0 when it is missing or not an int, so such a reply
                        // matches no branch below and the gray confirmation text remains.
                        Log.d("HC", String.valueOf(statusCode));
                        int resultCode = 0;
                        try {
                            resultCode = response.getInt("resultcode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (statusCode == 200) {
                            // Codes 200 and 216 both count as sent: a toast, gray success text and
                            // the dialog closed. Code 213 keeps the dialog open with red
                            // user-exists text. Any other code leaves the dialog and its text as
                            // they are.
                            if (resultCode == 200) {

                                Toast.makeText(FriendAty.this, getResources().getString(R.string.send_ok), Toast.LENGTH_LONG).show();
                                if (send_txt_view != null) {
                                    send_txt_view.setTextColor(Color.GRAY);
                                    send_txt_view.setText(getResources().getString(R.string.send_ok));
                                }
                                if (dialog != null) {
                                    dialog.cancel();
                                }

                            } else if (resultCode == 213) {
                                if (send_txt_view != null) {
                                    send_txt_view.setTextColor(Color.RED);
                                    send_txt_view.setText(getResources().getString(R.string.user_exist));
                                }

                            } else if (resultCode == 216) {
                                Toast.makeText(FriendAty.this, getResources().getString(R.string.send_ok), Toast.LENGTH_LONG).show();
                                if (send_txt_view != null) {
                                    send_txt_view.setTextColor(Color.GRAY);
                                    send_txt_view.setText(getResources().getString(R.string.send_ok));
                                }
                                if (dialog != null) {
                                    dialog.cancel();
                                }

                            }
                        } else {
                            // An HTTP status other than 200 that still reaches onSuccess is shown
                            // as a send error.
                            onErr(send_txt_view);
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued what=1 notifications so none is applied to this activity's list after
        // destroy, and the what=0 tick, which would re-post itself for ever.
        handler.removeMessages(1);
        handler.removeMessages(0);
        // The static reference is cleared only if it still points here, so when an older instance
        // is destroyed after a newer one started, the newer reference stays.
        if (mFriendAty == this) {
            mFriendAty = null;
        }
    }

    /**
     * Sends a changed remark for a member. The caller has already shown the new remark in the
     * list, and the reply is only logged, so a failed update is not undone on screen.
     */
    public void updataFamily(Map<String, String> mapAcction) {
        RequestParams params = new RequestParams();
        params.put("fromAccount", mapAcction.get("fromAccount"));
        params.put("toAccount", mapAcction.get("toAccount"));
        // relation comes from the row the server sent; a non-numeric value throws
        // NumberFormatException before the request.
        params.put("relation", Integer.parseInt(mapAcction.get("relation")));
        params.put("comment", mapAcction.get("comment"));
        params.put("ClientType", mapAcction.get("ClientType"));
        params.put("DeviceType", mapAcction.get("DeviceType"));

        HttpRestClient.post("controller/hc/family.php?action=modify", params,
                HttpRestClient.TOKEN,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        super.onSuccess(statusCode, headers, response);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        super.onSuccess(statusCode, headers, responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.d("HC", String.valueOf(statusCode));
                        int resultCode = 0;
                        try {
                            resultCode = response.getInt("resultcode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                });

    }

    /**
     * Tells the server the user accepts the request from toAccount. MsgAdapter marks the notice
     * accepted before calling, and the reply is only logged.
     */
    public void acceptFamily(Map<String, String> mapAcction) {
        RequestParams params = new RequestParams();
        params.put("fromAccount", mapAcction.get("fromAccount"));
        params.put("toAccount", mapAcction.get("toAccount"));
        params.put("ClientType", mapAcction.get("ClientType"));
        params.put("DeviceType", mapAcction.get("DeviceType"));

        HttpRestClient.post("controller/hc/family.php?action=accept", params,
                HttpRestClient.TOKEN,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        super.onSuccess(statusCode, headers, response);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        super.onSuccess(statusCode, headers, responseString);

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.d("HC", String.valueOf(statusCode));
                        int resultCode = 0;
                        try {
                            resultCode = response.getInt("resultcode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                });

    }

    /**
     * Posts to the reject action for the request from toAccount. As with acceptFamily, MsgAdapter
     * has already marked the notice rejected, and the reply is only logged.
     */
    public void cencelFamily(Map<String, String> mapAcction) {
        RequestParams params = new RequestParams();
        params.put("fromAccount", mapAcction.get("fromAccount"));
        params.put("toAccount", mapAcction.get("toAccount"));
        params.put("ClientType", mapAcction.get("ClientType"));
        params.put("DeviceType", mapAcction.get("DeviceType"));

        HttpRestClient.post("controller/hc/family.php?action=reject", params,
                HttpRestClient.TOKEN,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.d("HC", String.valueOf(statusCode));
                        int resultCode = 0;
                        try {
                            resultCode = response.getInt("resultcode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                });

    }

    /**
     * Fetches the member list and pending notices for the current user, replaces the adapter's
     * rows and merges the notices into msgLst. Each failure path, including a resultcode other
     * than 200, ends at onErr's retry notice.
     */
    public void allFamily() {
        RequestParams params = new RequestParams();
        // A signed-in user is required, since getCurrentUser() is dereferenced directly when the
        // request is built.
        params.put("fromAccount", MApplication
                .getCurrentUser().getAccount());
        params.put("ClientType", "android");
        params.put("DeviceType", "hc");

        HttpRestClient.post("controller/hc/family.php?action=all", params,
                HttpRestClient.TOKEN,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        onErr();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        onErr();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        onErr();

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        super.onSuccess(statusCode, headers, response);
                        // A top-level JSON array reply counts as a failure and shows the retry
                        // notice.
                        onErr();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        super.onSuccess(statusCode, headers, responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // A missing or non-integer resultcode leaves 0, which leads to onErr.
                        Log.d("HC", String.valueOf(statusCode));
                        int resultCode = 0;
                        try {
                            resultCode = response.getInt("resultcode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (statusCode == 200) {
                            if (resultCode == 200) {
                                // The loading notice is hidden before parsing starts. If a
                                // JSONException is thrown below, it comes back as the retry
                                // notice and the rows already on screen remain.
                                lazz_notify.setVisibility(View.GONE);
                                lazz_notify.setOnClickListener(null);
                                // A new list is built each time rather than editing the adapter's
                                // list, so the list on screen is untouched until the assignment
                                // below.
                                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                                Map<String, String> meitem = null;
                                try {
                                    // the current user always comes first in the list
                                    meitem = new HashMap<String, String>();
                                    meitem.put("toAccount", MApplication
                                            .getCurrentUser().getAccount());
                                    meitem.put("relation", "0");
                                    meitem.put("comment", "");
                                    meitem.put("status", "1");
                                    meitem.put("nickname", MApplication
                                            .getCurrentUser().getNickname()
                                            .equals("null") ? "" : MApplication
                                            .getCurrentUser().getNickname());
                                    meitem.put("sleep_grade", grade_sleep + "");
                                    if (MApplication.getCurrentUser()
                                            .getAvatar() != null && !MApplication.getCurrentUser()
                                            .getAvatar().equals("")) {
                                        String avatra = MApplication.getCurrentUser()
                                                .getAvatar();
                                        meitem.put("avatar", avatra);
                                    } else {
                                        meitem.put("avatar", "");
                                    }
                                    data.add(meitem);

                                    // Expected shape: a familylist object holding a family array
                                    // and a notify array. A missing array, or a missing key read
                                    // with getString, throws JSONException and the retry notice is
                                    // shown.
                                    JSONObject familylist = response
                                            .getJSONObject("familylist");
                                    JSONArray family = familylist
                                            .getJSONArray("family");
                                    for (int i = 0; i < family.length(); i++) {
                                        JSONObject maps = family
                                                .getJSONObject(i);
                                        // Only entries with status 1 become list rows; entries
                                        // with any other status are left out.
                                        if (maps.getString("status").equals(
                                                "1")) {
                                            Map<String, String> item = new HashMap<String, String>();
                                            item.put("toAccount",
                                                    maps.getString("toAccount"));
                                            item.put("relation",
                                                    maps.getString("relation"));
                                            // The server may send the text null; it is shown as an
                                            // empty string.
                                            item.put("comment",
                                                    maps.getString("comment").equals("null") ? "" : maps
                                                            .getString("comment"));
                                            item.put("status",
                                                    maps.getString("status"));
                                            item.put("nickname",
                                                    maps.getString("nickname").equals("null") ? "" : maps
                                                            .getString("nickname"));
                                            // optInt always produces a number, so getView can
                                            // parse sleep_grade without a format error.
                                            item.put("sleep_grade",
                                                    String.valueOf(maps.optInt("sleep_grade")));
                                            // These keys are read with getString, so an entry that
                                            // lacks any of them stops the whole parse and shows
                                            // the retry notice.
                                            item.put("device_mac",
                                                    maps.getString("device_mac"));
                                            item.put("hr_max",
                                                    maps.getString("hr_max"));
                                            item.put("hr_min",
                                                    maps.getString("hr_min"));
                                            item.put("rr_max",
                                                    maps.getString("rr_max"));
                                            item.put("rr_min",
                                                    maps.getString("rr_min"));
                                            item.put("age",
                                                    maps.getString("age"));
                                            item.put("sex",
                                                    maps.getString("sex"));
                                            // The avatar is a server path relative to
                                            // HttpRestClient.BASE_URL; an empty value makes
                                            // getView draw the default picture.
                                            if (!maps.getString("avatar").equals("") && maps.getString("avatar") != null) {
                                                String avatra = maps
                                                        .getString("avatar");
                                                item.put("avatar", avatra);

                                            } else {
                                                item.put("avatar", "");
                                            }
                                            // The server list may contain the user; comparing the
                                            // trimmed account keeps the own row from appearing
                                            // twice.
                                            if (!maps.getString("toAccount")
                                                    .toString()
                                                    .trim()
                                                    .equals(MApplication
                                                            .getCurrentUser()
                                                            .getAccount())) {
                                                data.add(item);
                                            }
                                        }

                                    }
                                    // The whole list is swapped in one assignment, so the rows on
                                    // screen never mix an old reply with a new one.
                                    adapter.data = data;
                                    adapter.notifyDataSetChanged();

                                    JSONArray notify = familylist
                                            .getJSONArray("notify");

                                    // msgLst is not cleared first. A notice is added only when the
                                    // same account and status pair is absent, so repeated fetches
                                    // add nothing new; two fetches that both list (A, 0) leave one
                                    // entry.
                                    for (int i = 0; i < notify.length(); i++) {
                                        JSONObject maps = notify
                                                .getJSONObject(i);
                                        Map<String, String> item = new HashMap<String, String>();
                                        item.put("fromAccount",
                                                maps.getString("fromAccount"));
                                        item.put("status",
                                                maps.getString("status"));
                                        if (!msgLst.contains(item)) {
                                            msgLst.add(item);
                                        }
                                    }
                                    // Button visibility follows msgLst: shown while it has
                                    // entries, hidden when it is empty.
                                    if (msgLst.size() > 0) {
                                        if (btn_msg != null) {
                                            btn_msg.setVisibility(View.VISIBLE);
                                        }

                                    } else {
                                        if (btn_msg != null) {
                                            btn_msg.setVisibility(View.GONE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Parsing ran after the notice was hidden, so it is shown
                                    // again here before onErr turns it into the retry notice.
                                    lazz_notify.setVisibility(View.VISIBLE);
                                    onErr();
                                }
                            } else {
                                onErr();
                            }
                        } else {
                            onErr();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                });

    }

    /**
     * Takes a View so it matches the click-handler signature; it only runs back().
     */
    public void on_back_btn(View v) {
        back();
    }

    /**
     * Views of the latest add dialog, assigned again each time on_friend_add_dialog runs.
     */
    EditText _use_num_text;
    Button _use_num_btn;

    /**
     * Opens a dialog at the top of the screen asking for a phone number. On submit the trimmed
     * text is checked in order: not empty, accepted by Utils.isMobileNO, not the user's own
     * account, not already a row in the list. Only when all four pass is this dialog closed and
     * the message dialog opened for that number.
     */
    public void on_friend_add_dialog(View v) {
        final Dialog dialog = new Dialog(FriendAty.this,
                R.style.dialog);
        View set_heand_view_ = LayoutInflater.from(FriendAty.this).inflate(
                R.layout.friend_add_dialog, null);
        _use_num_text = (EditText) set_heand_view_
                .findViewById(R.id._use_name_text);
        _use_num_btn = (Button) set_heand_view_.findViewById(R.id._use_name_btn);
        _line_windows_layout = (LinearLayout) set_heand_view_
                .findViewById(R.id._line_windows_layout);
        // The title height is in pixels and the extra 40 is raw pixels, not dp; with a 150 px
        // title the panel starts 190 px down.
        int title_height = _title_friend_layout.getHeight();
        LayoutParams params = (LayoutParams) _line_windows_layout
                .getLayoutParams();
        params.setMargins(0, title_height + 40, 0, 0);
        _line_windows_layout.setLayoutParams(params);

        dialog.setContentView(set_heand_view_);
        dialog.getWindow().setGravity(Gravity.TOP);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog is nine tenths of the display width in pixels, rounded down by integer
        // division: 1080 gives 972.
        lp.width = display.getWidth() * 9 / 10; // 设置宽度
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        // Phone input type brings up a keypad suited to entering a number.
        _use_num_text.setInputType(InputType.TYPE_CLASS_PHONE);
        _use_num_text.setFocusable(true);
        _use_num_text.findFocus();
        _use_num_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each check shows its own toast and stops, so the user sees only the first
                // problem found.
                if (_use_num_text.getText().toString().trim().equals("")) {
                    Toast.makeText(FriendAty.this, getResources().getString(R.string.input_phone),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!Utils.isMobileNO(_use_num_text.getText().toString()
                            .trim())) {
                        Toast.makeText(FriendAty.this, getResources().getString(R.string.input_phone_error),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (_use_num_text.getText().toString().trim()
                                .equals(MApplication.getCurrentUser()
                                        .getAccount())) {
                            Toast.makeText(FriendAty.this,
                                    getResources().getString(R.string.not_themselves_as_friends),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            boolean is_has = false;
                            if (adapter != null && adapter.data != null) {
                                // adapter.data includes the own row, but the account check above
                                // has already handled that case.
                                for (Map<String, String> item : adapter.data) {
                                    if (item.get("toAccount").equals(
                                            _use_num_text.getText().toString()
                                                    .trim())) {
                                        Toast.makeText(FriendAty.this,
                                                getResources().getString(R.string.is_your_friend),
                                                Toast.LENGTH_LONG).show();
                                        is_has = true;
                                        break;
                                    }
                                }
                            }
                            if (!is_has) {
                                // This dialog closes before the next opens, so only one dialog is
                                // on screen at a time.
                                dialog.cancel();
                                on_send_msg_dialog(_use_num_text.getText()
                                        .toString().trim());
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the notices in msgLst and does nothing when the list is empty. The adapter gets msgLst
     * itself, so rows dismissed in the dialog are removed from msgLst too.
     */
    public void on_msg_list_dialog(View v) {
        if (msgLst.size() > 0) {
            final Dialog dialog = new Dialog(FriendAty.this, R.style.dialog);
            View set_heand_view_ = LayoutInflater.from(FriendAty.this).inflate(
                    R.layout.friend_msg_list_dialog, null);
            friend_msg_listview = (ListView) set_heand_view_
                    .findViewById(R.id.friend_msg_listview);
            int title_height = _title_friend_layout.getHeight();
            LayoutParams params = (LayoutParams) friend_msg_listview
                    .getLayoutParams();
            // Top and bottom margins both use title height plus 40 pixels, so the list keeps the
            // same gap above and below.
            params.setMargins(0, title_height + 40, 0, title_height + 40);
            friend_msg_listview.setLayoutParams(params);
            MsgAdapter msgAdapter = new MsgAdapter(msgLst, FriendAty.this,
                    dialog);
            friend_msg_listview.setAdapter(msgAdapter);
            dialog.setContentView(set_heand_view_);
            dialog.getWindow().setGravity(Gravity.TOP);
            WindowManager windowManager = getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // Width follows the same nine-tenths rule as the add dialog.
            lp.width = display.getWidth() * 9 / 10; // 设置宽度
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
    }

    /**
     * Views of the latest send dialog. The title view also serves as the status line that
     * addFamily writes to.
     */
    TextView _send_text_title;
    EditText _send_msg_text;
    Button _send_msg_btn;
    LinearLayout _send_line_windows_layout;

    /**
     * Asks for a message to send with the request to number. A blank message shows a toast;
     * otherwise addFamily is sent with relation 0 and an empty remark. The dialog stays open until
     * addFamily cancels it on a success code.
     */
    public void on_send_msg_dialog(final String number) {
        final Dialog dialog = new Dialog(FriendAty.this, R.style.dialog);
        View set_heand_view_ = LayoutInflater.from(FriendAty.this).inflate(
                R.layout.friend_send_msg_dialog, null);
        _send_text_title = (TextView) set_heand_view_
                .findViewById(R.id.cmd_text_title);
        _send_msg_text = (EditText) set_heand_view_
                .findViewById(R.id._send_msg_text);
        _send_msg_btn = (Button) set_heand_view_.findViewById(R.id._send_msg_btn);
        _send_line_windows_layout = (LinearLayout) set_heand_view_
                .findViewById(R.id._line_windows_layout);
        int title_height = _title_friend_layout.getHeight();
        LayoutParams params = (LayoutParams) _send_line_windows_layout
                .getLayoutParams();
        params.setMargins(0, title_height + 40, 0, 0);
        _send_line_windows_layout.setLayoutParams(params);

        dialog.setContentView(set_heand_view_);
        dialog.getWindow().setGravity(Gravity.TOP);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = display.getWidth() * 9 / 10; // 设置宽度
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        _send_msg_text.setFocusable(true);
        _send_msg_text.findFocus();
        _send_msg_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_send_msg_text.getText().toString().trim().equals("")) {
                    Toast.makeText(FriendAty.this, getResources().getString(R.string.just_say),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The map holds every key addFamily reads, including the relation string it
                    // parses.
                    Map<String, String> mapAcction = new HashMap<String, String>();
                    mapAcction.put("fromAccount", MApplication.getCurrentUser()
                            .getAccount());
                    mapAcction.put("comment", "");
                    mapAcction.put("toAccount", number);
                    mapAcction.put("msg", _send_msg_text.getText().toString()
                            .trim());
                    mapAcction.put("relation", "0");
                    mapAcction.put("ClientType", "android");
                    mapAcction.put("DeviceType", "hc");
                    addFamily(mapAcction, dialog, _send_text_title);
                }
            }
        });

    }

    /**
     * Applies swipe settings: left swipe only, with the row revealing its back buttons, no
     * animation, and a long press also opening a row.
     */
    private void reload() {

        swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        swipeListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        swipeListView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Both offsets are 40% of the display width, so a 1080 px wide display gives 432 px each.
        swipeListView.setOffsetLeft((float) (display.getWidth() * 0.4)); // left side offset
        swipeListView.setOffsetRight((float) (display.getWidth() * 0.4)); // right side offset
        swipeListView.setAnimationTime(0); // Animation time
        swipeListView.setSwipeOpenOnLongPress(true); // enable or disable SwipeOpenOnLongPress
    }

    /**
     * Converts dp to pixels on the 160 dpi baseline and truncates: 10 dp at 480 dpi is 30 px, and
     * 1.5 dp at 240 dpi is 2.25, returned as 2.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Only REQUEST_CODE_SETTINGS is handled, and it runs reload again; results with other request
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS:
                reload();
                break;
        }
    }

    /**
     * Views of the latest remark dialog, plus the add-dialog panel and the message list view,
     * assigned again whenever their dialog opens.
     */
    EditText _use_nine_text;
    Button _use_nine_btn;
    TextView _user_nine_cmd_text_title;
    LinearLayout _line_windows_layout;
    ListView friend_msg_listview = null;

    /**
     * Edits the remark of the row at position in a full-width dialog at the bottom of the screen,
     * filled with the current remark. Saving updates the row on screen first, then sends
     * updataFamily with the row's account and relation.
     */
    public void on_user_nine_dialog(final int position) {
        final Dialog dialog = new Dialog(FriendAty.this, R.style.dialog);
        View set_heand_view_ = LayoutInflater.from(FriendAty.this).inflate(
                R.layout.set_user_name_dialog, null);
        _use_nine_text = (EditText) set_heand_view_
                .findViewById(R.id._use_name_text);
        // Filled from the row map, which allFamily gives an empty string when the server remark is
        // missing or null.
        _use_nine_text.setText((adapter.data.get(position).get("comment")));
        _use_nine_text.setHint(getResources().getString(R.string.input_remark));
        _use_nine_btn = (Button) set_heand_view_.findViewById(R.id._use_name_btn);
        _use_nine_btn.setText(getResources().getString(R.string.save));
        _user_nine_cmd_text_title = (TextView) set_heand_view_
                .findViewById(R.id.cmd_text_title);
        _user_nine_cmd_text_title.setText(getResources().getString(R.string.remark));
        dialog.setContentView(set_heand_view_);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Full display width here, unlike the nine-tenths width of the other dialogs.
        lp.width = display.getWidth(); // 设置宽度
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        _use_nine_text.setFocusable(true);
        _use_nine_text.findFocus();
        _use_nine_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The blank check uses trimmed text, but the untrimmed text is stored and sent, so
                // " Mom " is saved with its spaces.
                if (!_use_nine_text.getText().toString().trim().equals("")) {
                    dialog.cancel();
                    adapter.data.get(position).put("comment",
                            _use_nine_text.getText().toString());
                    adapter.notifyDataSetChanged();
                    // Read after the update on screen, so oldmap already holds the new comment;
                    // only toAccount and relation are taken from it.
                    Map<String, String> oldmap = adapter.data.get(position);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("fromAccount", MApplication.getCurrentUser()
                            .getAccount());
                    map.put("toAccount", oldmap.get("toAccount"));
                    map.put("relation", oldmap.get("relation"));
                    map.put("comment", _use_nine_text.getText().toString());
                    map.put("ClientType", "android");
                    map.put("DeviceType", "hc");
                    updataFamily(map);
                } else {
                    // Blank input keeps the dialog open and only shows a short toast.
                    Toast.makeText(mFriendAty, "备注不能为空",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Pending notices as {fromAccount, status} maps. allFamily and what 1 messages fill it,
     * on_msg_list_dialog shows it, and the dialog's finish buttons shrink it.
     */
    public List<Map<String, String>> msgLst = new ArrayList<Map<String, String>>();

    /**
     * Adapter over a notice list for the message dialog. It writes status changes and removals
     * straight into that list and closes the dialog once the list is empty.
     */
    class MsgAdapter extends BaseAdapter {

        List<Map<String, String>> msg_data;
        public Context mContext;
        Dialog dialog = null;

        public MsgAdapter(List<Map<String, String>> msg_data, Context mContext,
                          Dialog dialog) {
            this.msg_data = msg_data;
            this.mContext = mContext;
            this.dialog = dialog;

        }

        @Override
        public int getCount() {
            // Counts the list live, so removals made by the finish buttons show after
            // notifyDataSetChanged.
            return msg_data.size();
        }

        @Override
        public Object getItem(int position) {
            return msg_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Local holder class; each call uses the same class, so a tag set by an earlier call
            // can be cast back.
            final class ViewHolder {
                TextView _msg_user_name;
                TextView _msg_info_context;
                Button _msg_list_item1;
                Button _msg_list_item2;
            }

            ViewHolder holder;
            Map<String, String> item = msg_data.get(position);
            // Rows are recycled, so each case below must set the texts, visibility and listeners
            // it relies on.
            if (convertView == null) {

                convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.friend_msg_list_item, parent, false);

                holder = new ViewHolder();
                holder._msg_user_name = (TextView) convertView
                        .findViewById(R.id._msg_user_name);
                holder._msg_info_context = (TextView) convertView
                        .findViewById(R.id._msg_info_context);
                holder._msg_list_item1 = (Button) convertView
                        .findViewById(R.id._msg_list_item1);
                holder._msg_list_item2 = (Button) convertView
                        .findViewById(R.id._msg_list_item2);
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }
            // The status is parsed just below: a non-numeric value throws NumberFormatException,
            // and a value outside 0 to 2 matches no case, so the row keeps whatever buttons it was
            // last given.
            holder._msg_user_name.setText(item.get("fromAccount"));
            // status: 0 = incoming request, 1 = accepted, 2 = rejected
            switch (Integer.parseInt(item.get("status"))) {
                case 0:
                    holder._msg_info_context.setText(getResources().getString(R.string.add_your_as_friend));
                    // The second button is made visible again because a recycled row may have
                    // hidden it for status 1 or 2.
                    holder._msg_list_item2.setVisibility(View.VISIBLE);
                    holder._msg_list_item1.setText(getResources().getString(R.string.refuse));
                    holder._msg_list_item2.setText(getResources().getString(R.string.agree));
                    holder._msg_list_item2
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The status turns to 1 on screen before the request, so the
                                    // row redraws at once as accepted with a finish button; the
                                    // server reply does not change it.
                                    msg_data.get(position).put("status", "1");
                                    MsgAdapter.this.notifyDataSetChanged();
                                    Map<String, String> mapAcction = new HashMap<String, String>();
                                    mapAcction.put("fromAccount",
                                            MApplication.getCurrentUser()
                                                    .getAccount());
                                    mapAcction.put("toAccount",
                                            msg_data.get(position).get(
                                                    "fromAccount"));
                                    mapAcction.put("ClientType", "android");
                                    mapAcction.put("DeviceType", "hc");
                                    acceptFamily(mapAcction);
                                }
                            });
                    holder._msg_list_item1
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same steps as accept, but with status 2 and the reject
                                    // request.
                                    msg_data.get(position).put("status", "2");
                                    MsgAdapter.this.notifyDataSetChanged();
                                    Map<String, String> mapAcction = new HashMap<String, String>();
                                    mapAcction.put("fromAccount",
                                            MApplication.getCurrentUser()
                                                    .getAccount());
                                    mapAcction.put("toAccount",
                                            msg_data.get(position).get(
                                                    "fromAccount"));
                                    mapAcction.put("ClientType", "android");
                                    mapAcction.put("DeviceType", "hc");
                                    cencelFamily(mapAcction);
                                }
                            });
                    break;
                case 1:
                    holder._msg_info_context.setText(getResources().getString(R.string.agree_request));
                    holder._msg_list_item2.setVisibility(View.GONE);
                    // Accepted and rejected notices offer only a finish button, which drops the
                    // row.
                    holder._msg_list_item1.setText(getResources().getString(R.string.finish));
                    holder._msg_list_item1
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Removes from the shared notice list. When none remain, the
                                    // dialog closes and the message button hides, in line with the
                                    // rule that the button shows only while msgLst has entries.
                                    msg_data.remove(position);
                                    MsgAdapter.this.notifyDataSetChanged();
                                    if (msg_data.size() <= 0) {
                                        if (dialog != null) {
                                            dialog.cancel();
                                        }
                                        if (btn_msg != null) {
                                            btn_msg.setVisibility(View.GONE);
                                        }

                                    }
                                }
                            });

                    break;
                case 2:
                    holder._msg_info_context.setText(getResources().getString(R.string.rejected_request));
                    holder._msg_list_item2.setVisibility(View.GONE);
                    holder._msg_list_item1.setText(getResources().getString(R.string.finish));
                    holder._msg_list_item1
                            .setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    msg_data.remove(position);
                                    MsgAdapter.this.notifyDataSetChanged();
                                    if (msg_data.size() <= 0) {
                                        if (dialog != null) {
                                            dialog.cancel();
                                        }
                                        if (btn_msg != null) {
                                            btn_msg.setVisibility(View.GONE);
                                        }

                                    }
                                }
                            });

                    break;
            }

            return convertView;
        }
    }

    /**
     * Adapter for family rows stored as string maps. Each row shows an avatar, a title and a
     * sleep-grade icon, with swipe buttons for remark edit and delete; row 0 is the user's own
     * entry.
     */
    public class PackageAdapter extends BaseAdapter {

        private Context context;
        LayoutInflater mInflater = null;
        private List<Map<String, String>> data;
        ViewGroup parents;
        public onAdapterClickLinstener linstener;
        /**
         * Relation codes 0 to 10, the strings sent to and from the server, mapped to localized
         * labels.
         */
        public Map<String, String> ralation = null;

        public PackageAdapter(Context context,
                              List<Map<String, String>> data) {
            this.context = context;
            this.data = data;
            ralation = new HashMap<String, String>();

            ralation.put("0", getResources().getString(R.string.other));
            ralation.put("1", getResources().getString(R.string.husband_wife));
            ralation.put("2", getResources().getString(R.string.father_son));
            ralation.put("3", getResources().getString(R.string.father_daughter));
            ralation.put("4", getResources().getString(R.string.mother_son));
            ralation.put("5", getResources().getString(R.string.mother_daughter));
            ralation.put("6", getResources().getString(R.string.brother_sister));
            ralation.put("7", getResources().getString(R.string.wife_father));
            ralation.put("8", getResources().getString(R.string.wife_mother));
            ralation.put("9", getResources().getString(R.string.husband_father));
            ralation.put("10", getResources().getString(R.string.husband_mother));

            mInflater = LayoutInflater.from(FriendAty.this);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stores the callback that avatar, title and grade icon clicks forward to.
         */
        public void setonAdapterClickLinstener(onAdapterClickLinstener l) {
            linstener = l;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row is inflated on every call, so its tag is null, the holder is always built
            // fresh and the avatar is loaded each time the row is drawn.
            convertView = mInflater.inflate(R.layout.fragment_friend_item,
                    null);
            ViewHolder holder;
            if (convertView.getTag() != null) {

                holder = (ViewHolder) convertView.getTag();

            } else {
                holder = new ViewHolder();
                holder.ivImage = (RoundImageView) convertView
                        .findViewById(R.id.example_row_iv_image);
                holder.tvTitle = (TextView) convertView
                        .findViewById(R.id.example_row_tv_title);
                holder.bAction2 = (Button) convertView
                        .findViewById(R.id.example_row_b_action_2);
                holder.bAction3 = (Button) convertView
                        .findViewById(R.id.example_row_b_action_3);
                holder.example_row_iv_var = (ImageView) convertView
                        .findViewById(R.id.example_row_iv_var);
                holder.avart_icon_bg = (LinearLayout) convertView
                        .findViewById(R.id.avart_icon_bg);
                holder.me_text = (TextView) convertView
                        .findViewById(R.id.me_text);
                holder.front = (RelativeLayout) convertView
                        .findViewById(R.id.front);
                // An empty avatar path means the default picture; allFamily stores an empty string
                // when no avatar is given.
                if (data.get(position).get("avatar").equals("")) {
                    holder.ivImage.setImageResource(R.drawable.user_default_avar);
                } else {
                    String dataPath = HttpRestClient.BASE_URL
                            + data.get(position).get("avatar");

                    // The cache file name is the last path segment; a path ending in /img/42.jpg
                    // maps to the file 42.jpg in the cache dir.
                    int last_in = dataPath.lastIndexOf("/") + 1;
                    dataPath = dataPath.substring(last_in, dataPath.length());

                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    // inSampleSize 2 decodes at half width and half height, a quarter of the
                    // pixels.
                    options.inSampleSize = 2;
                    try {
                        // try the cached copy first
                        bitmap = BitmapFactory.decodeFile(FriendAty.this.getCacheDir()
                                .getAbsolutePath() + "/" + dataPath, options);
                        // decodeFile returns null when the file is absent or cannot be decoded, so
                        // a cache miss leads to the download below.
                        holder.ivImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        bitmap = null;
                    }
                    if (bitmap == null) {
                        // The download task is tied to this row's image view and fills it when
                        // done.
                        AvatarTask avatarTask = new AvatarTask(FriendAty.this,
                                holder.ivImage);
                        avatarTask
                                .execute(new String[]{HttpRestClient.BASE_URL
                                        + data.get(position).get("avatar")});
                    }

                }

            }
            // The whole row opens the health view for its member, building the User the same way
            // as the callback in initView.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = new User();
                    user.setAvatar(adapter.data.get(position).get("avatar"));
                    user.setAccount(adapter.data.get(position).get("toAccount"));
                    user.setNickname(adapter.data.get(position).get("nickname"));
                    user.setMac(adapter.data.get(position).get("device_mac"));
                    // As in initView, a number that cannot be parsed becomes 0.
                    try {
                        user.setHr_max(Integer.parseInt(adapter.data.get(position).get("hr_max")));
                    } catch (Exception ex) {
                        user.setHr_max(0);
                    }
                    try {
                        user.setHr_min(Integer.parseInt(adapter.data.get(position).get("hr_min")));
                    } catch (Exception ex) {
                        user.setHr_min(0);
                    }
                    try {
                        user.setRr_max(Integer.parseInt(adapter.data.get(position).get("rr_max")));
                    } catch (Exception ex) {
                        user.setRr_max(0);
                    }
                    try {
                        user.setRr_min(Integer.parseInt(adapter.data.get(position).get("rr_min")));
                    } catch (Exception ex) {
                        user.setRr_min(0);
                    }
                    try {
                        user.setAge(Integer.parseInt(adapter.data.get(position).get("age")));
                    } catch (Exception ex) {
                        user.setAge(0);
                    }
                    user.setSex(adapter.data.get(position).get("sex"));
                    MApplication.reportUser = user;
                    Intent intent = new Intent();
                    intent.setClass(FriendAty.this
                            .getApplicationContext(), HealthCareAty.class);
                    FriendAty.this.startActivity(intent);
                }
            });

            // Row 0 is the own row, drawn with its own background and with its front disabled.
            if (position == 0) {
                holder.front.setBackgroundColor(Color.parseColor("#d9edff"));
                holder.front.setEnabled(false);
            } else {
                holder.front.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            // The own account hides both swipe buttons and shows the me label; other rows show the
            // buttons.
            if (data.get(position).get("toAccount")
                    .equals(MApplication.getCurrentUser().getAccount())) {
                holder.bAction2.setVisibility(View.GONE);
                holder.bAction3.setVisibility(View.GONE);
                holder.me_text.setVisibility(View.VISIBLE);
            } else {
                holder.bAction2.setVisibility(View.VISIBLE);
                holder.bAction3.setVisibility(View.VISIBLE);
                holder.me_text.setVisibility(View.GONE);
            }

            // The parent is saved so the button listeners can close the swiped row later.
            parents = parent;
            ((SwipeListView) parents).recycle(convertView, position);
            // Title rule: the remark followed by the name in brackets, where the name is the
            // nickname or, if that is empty, the account. Remark Mom with nickname Lin gives
            // Mom(Lin); with remark and nickname both empty the title is the account alone.
            String title = "";
            if (data.get(position).get("comment").equals("")) {
                title = data.get(position).get("nickname").equals("") ? data
                        .get(position).get("toAccount") : data.get(position)
                        .get("nickname");
            } else {
                title = data.get(position).get("comment")
                        + "("
                        + (data.get(position).get("nickname").equals("") ? data
                        .get(position).get("toAccount") : data.get(position)
                        .get("nickname")) + ")";
            }
            holder.tvTitle.setText(title);
            // Icon by sleep_grade: 80–100 happy, 60–79 general, 1–59 sha, and anything else (0,
            // negative, above 100) none. For example 85 is happy, 60 is general and 0 is none.
            // allFamily stores a non-numeric grade as 0.
            if (Integer.parseInt(data.get(position).get(
                    "sleep_grade")) >= 80
                    && Integer.parseInt(data.get(position).get(
                    "sleep_grade")) <= 100) {
                holder.example_row_iv_var
                        .setImageResource(R.drawable.icon_happy_mini);
            } else if (Integer.parseInt(data.get(position).get(
                    "sleep_grade")) >= 60
                    && Integer.parseInt(data.get(position).get(
                    "sleep_grade")) < 80) {
                holder.example_row_iv_var
                        .setImageResource(R.drawable.icon_general_mini);
            } else if (Integer.parseInt(data.get(position).get(
                    "sleep_grade")) > 0
                    && Integer.parseInt(data.get(position).get(
                    "sleep_grade")) < 60) {
                holder.example_row_iv_var
                        .setImageResource(R.drawable.icon_sha_mini);
            } else {
                holder.example_row_iv_var
                        .setImageResource(R.drawable.icon_none_mini);
            }
            // The avatar frame background is set on every row alike.
            holder.avart_icon_bg
                    .setBackgroundResource(R.drawable.icon_friend_avar_bg);
            // Edit opens the remark dialog for this row and closes the swiped row.
            holder.bAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendAty) context).on_user_nine_dialog(position);
                    ((SwipeListView) parents).closeAnimate(position);
                }
            });
            // Delete sends delFamily, removes the row on screen without waiting for the reply,
            // refreshes the list and closes the swipe.
            holder.bAction3.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public void onClick(View v) {
                    Map<String, String> mapAcction = new HashMap<String, String>();
                    mapAcction.put("fromAccount", MApplication.getCurrentUser()
                            .getAccount());
                    // The account is read before the removal below, while position still refers to
                    // this row.
                    mapAcction.put("toAccount", data.get(position).get(
                            "toAccount"));
                    mapAcction.put("ClientType", "android");
                    mapAcction.put("DeviceType", "hc");
                    delFamily(mapAcction);
                    data.remove(position);
                    PackageAdapter.this.notifyDataSetChanged();
                    ((SwipeListView) parents).closeAnimate(position);
                }
            });

            // Avatar, title and grade icon all forward to the activity's callback, which skips row
            // 0.
            holder.ivImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linstener.onClick(position);
                }
            });
            holder.tvTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linstener.onClick(position);
                }
            });
            holder.example_row_iv_var.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    linstener.onClick(position);
                }
            });

            // The tag is set on this newly inflated view only.
            convertView.setTag(holder);
            return convertView;
        }

        class ViewHolder {
            RoundImageView ivImage;
            TextView tvTitle;
            Button bAction2;
            Button bAction3;
            ImageView example_row_iv_var;
            LinearLayout avart_icon_bg;
            TextView me_text;
            RelativeLayout front;
        }

        /**
         * Downloads an avatar off the main thread, saves it in the cache dir under its last path
         * segment and shows it when done, so the cache read in getView finds it on a later draw.
         */
        class AvatarTask extends AsyncTask<String, Integer, Bitmap> {

            Context context = null;
            RoundImageView imageView = null;
            public String path = "";

            AvatarTask(Context c, RoundImageView imageView) {
                context = c;
                this.imageView = imageView;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result, from a failed download or decode, leaves the image view
                // unchanged.
                if (result != null) {
                    try {
                        imageView.setImageBitmap(result);
                    } catch (Exception e) {

                    }

                }

            }

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
                if (bitmap == null) {
                    // Any exception during download, decode or save sets the result to null, so no
                    // picture is shown for that attempt.
                    try {
                        // download the avatar and keep a copy in the cache dir
                        byte[] data = Utils
                                .getImage(params[0]);
                        bitmap = BitmapFactory
                                .decodeByteArray(data, 0, data.length,
                                        options);

                        // Uses the same naming as the cache read in getView, so both build the
                        // same file path for one avatar URL.
                        String dataPath = params[0];
                        int last_in = dataPath.lastIndexOf("/") + 1;
                        dataPath = dataPath.substring(last_in,
                                dataPath.length());

                        Utils.saveBitmap(bitmap, FriendAty.this.getCacheDir()
                                .getAbsolutePath() + "/", dataPath);
                    } catch (Exception e) {
                        bitmap = null;

                    }
                }
                return bitmap;
            }

        }
    }

    /**
     * Click callback for parts of a family row, given the adapter position; initView supplies the
     * one that opens the health view.
     */
    public interface onAdapterClickLinstener {
        public void onClick(int position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and session resume are reported together and onPause ends both, so each visit
        // is timed as one page view.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; back() then restores reportUser and
        // sets the exit animation.
        super.onBackPressed();
        back();
    }

    /**
     * Restores MApplication.reportUser to the signed-in user, since opening a member row replaced
     * it, then finishes with a slide-out-to-right exit and no enter animation.
     */
    public void back() {
        com.ralnonia.healthcare.MApplication.reportUser = MApplication.getCurrentUser();
        FriendAty.this.finish();
        overridePendingTransition(0, R.anim.out_to_right);
    }
}
