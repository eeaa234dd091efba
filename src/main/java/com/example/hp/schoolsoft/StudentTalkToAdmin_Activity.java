/*
 * Fragment for a student's chat with the school admin. On view creation it shows a blocking
 * progress dialog and loads the whole conversation through a Retrofit client backed by a 10 MiB
 * HTTP cache, then binds the shared list ChattingAl to the inner adapter. Typed text and pictures
 * from the camera or gallery are added to that list as "Student" entries marked "just now" and
 * posted through sendmsg, whose server reply is toasted. ChattingAl is the state shared by the
 * load callback, the send handlers and the adapter, which reads the field directly each time it
 * draws.
 */
package com.example.hp.schoolsoft;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chalkbox.newera.ApiClient;
import com.chalkbox.newera.ApiInterface;
import com.example.hp.schoolsoft.GetterSetter.Chatting_Getset;
import com.example.hp.schoolsoft.layoutsforchat.ChatLayout;
import com.ldoublem.loadingviewlib.view.LVCircularJump;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StudentTalkToAdmin_Activity extends Fragment {
    EditText chat_edit_text1;
    UserSessionManager session;
    ImageView enter_chat1;
    GlobalVariables gv;
    ListView chat_list_view;
    ChattingAdapter adapter;
    /**
     * Backing list for the adapter, which indexes this field on every draw, so after an append or
     * a replacement the list view must be notified or re-bound.
     */
    ArrayList<Chatting_Getset> ChattingAl;
    TextView teacher_name;
    ConnectionDetector cd;
    JSONArray jsonArray;
    Context context;
    /**
     * Last text captured by the send button; sendmsg reads it from here instead of taking it as an
     * argument.
     */
    String Message;
    /**
     * img is the preview image view of the fragment layout; after a gallery pick the bitmap to
     * send is read back from it.
     */
    ImageView img, attach;
    String TAG = "Check";
    AlertDialog progressDialog;
    /**
     * Base64 form of the last picked picture, cleared back to "" after each image send.
     */
    String encodedImage = "";
    Bitmap imageBitmap = null;

    /**
     * Registered as a network interceptor, so it sees the server response before the cache stores
     * it. A response with no Cache-Control, or one marked no-store, no-cache, must-revalidate or
     * max-age=0, is rewritten to be cacheable for 10 seconds; any other response passes through
     * unchanged.
     */
    private static final Interceptor REWRITE_RESPONSE_INTERCEPTOR = chain -> {
        Response originalResponse = chain.proceed(chain.request());
        String cacheControl = originalResponse.header("Cache-Control");

        if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") ||
                cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")) {
            return originalResponse.newBuilder()
                    .header("Cache-Control", "public, max-age=" + 10)
                    .build();
        } else {
            return originalResponse;
        }
    };

    /**
     * Application interceptor, and not static, because it needs the fragment's context through
     * isNetworkAvailable. When offline it forces the request to be answered from the cache only.
     */
    private final Interceptor OFFLINE_INTERCEPTOR = new Interceptor() {

        @Override
        public Response intercept(Chain chain) throws IOException {

            okhttp3.Request request = chain.request();

            if (!isNetworkAvailable()) {
                Log.d(TAG, "rewriting request");
                // 60*60*24*28 = 2,419,200 seconds, so a cached reply up to 28 days stale is
                // accepted while offline.
                int maxStale = 60 * 60 * 24 * 28;

                request = request.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }

            return chain.proceed(request);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        Log.i("i am here how", "i am here how");
        LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root view's layout_ attributes from the XML are not
        // applied.
        View view = lf.inflate(R.layout.activity_talk_to_teacher_, null);

        // context is replaced by the host activity here; isNetworkAvailable, selectImage and the
        // send toasts all use this value.
        context = getActivity();
        gv = (GlobalVariables) getActivity().getApplicationContext();
        session = new UserSessionManager(context);
        cd = new ConnectionDetector(context);
        img = view.findViewById(R.id.img);
        attach = view.findViewById(R.id.attach);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage();
            }
        });
        chat_list_view = view.findViewById(R.id.chat_list_view);
        teacher_name = view.findViewById(R.id.teacher_name);
        // The list must exist before the adapter, whose getCount reads it. The adapter is only
        // attached to the list view in getallmsg's callbacks.
        ChattingAl = new ArrayList<Chatting_Getset>();
        adapter = new ChattingAdapter(getActivity());
        teacher_name.setText(gv.getName());
        chat_edit_text1 = view.findViewById(R.id.chat_edit_text1);
        enter_chat1 = view.findViewById(R.id.enter_chat1);
        enter_chat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message = chat_edit_text1.getText().toString();
                // Only an exactly empty text is ignored; whitespace-only text is still sent.
                if (!Message.equals("")) {
                    Chatting_Getset gset = new Chatting_Getset();
                    gset.setMessage(Message);
                    // Any type other than "admin" is drawn by the adapter with the right-hand
                    // chat_user2_item layout.
                    gset.setType("Student");
                    gset.setTo("");
                    gset.setTime("just now");
                    gset.setImage("");
                    ChattingAl.add(gset);
                    adapter.notifyDataSetChanged();
                    chat_edit_text1.setText("");
                    // Scrolls to the new last index; with three messages, count 3 gives position
                    // 2.
                    chat_list_view.smoothScrollToPosition(adapter.getCount() - 1);
                    // An empty image string makes sendmsg send the stored text instead of an
                    // image.
                    sendmsg("");
                }
            }
        });
        // The loading dialog cannot be cancelled by back or an outside touch, and is dismissed
        // only in getallmsg's success or failure callback, so the screen stays blocked until the
        // first load ends.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View progressView = getLayoutInflater().inflate(R.layout.progress_layout, null);
        LVCircularJump loadingView = progressView.findViewById(R.id.lv_circularJump);
        loadingView.setViewColor(Color.WHITE);
        loadingView.startAnim();

        builder.setView(progressView);
        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        getallmsg();
        return view;
    }

    /**
     * A null active network counts as offline. This is called from the OkHttp interceptor on a
     * background thread, not only from the UI, so it uses the context kept at view creation: the
     * fragment may have left its activity by then.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void getallmsg() {
        // A new cache and client are built on each call, both over the same "Chatting" directory
        // under the app cache.
        File httpCacheDirectory = new File(getActivity().getCacheDir(), "Chatting");
        int cacheSize = 10 * 1024 * 1024; // 10 MiB
        Cache cache = new Cache(httpCacheDirectory, cacheSize);
        // The rewrite runs on network replies, before caching; the offline check runs on every
        // request before the cache is consulted.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(REWRITE_RESPONSE_INTERCEPTOR)
                .addInterceptor(OFFLINE_INTERCEPTOR)
                .cache(cache)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.url))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiInterface request = retrofit.create(ApiInterface.class);
        // Loads the whole conversation for the session's user and school; the third argument is
        // always empty here.
        Call<ArrayList<Chatting_Getset>> call = request.viewallMessageAdminToStudent(session.getUserId(), session.getSchoolId(), "");
        call.enqueue(new Callback<ArrayList<Chatting_Getset>>() {
            @Override
            public void onResponse(Call<ArrayList<Chatting_Getset>> call, retrofit2.Response<ArrayList<Chatting_Getset>> response) {
                progressDialog.dismiss();
                // The whole list is replaced by the server result, when there is one (an error
                // status, or a 504 from the cache when offline, has none). That includes messages
                // added locally before the load finished.
                if (response.body() != null) {
                    ChattingAl = response.body();
                }
                // First point where the adapter is attached. setAdapter also makes the list
                // re-read ChattingAl after the field has been replaced.
                chat_list_view.setAdapter(adapter);
                if (ChattingAl.size() > 0) {
                    chat_list_view.smoothScrollToPosition(adapter.getCount() - 1);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Chatting_Getset>> call, Throwable t) {
                progressDialog.dismiss();
                // On failure the list shows whatever ChattingAl already holds: empty at first, or
                // only the entries added locally.
                chat_list_view.setAdapter(adapter);
                Log.i("TAG", t.toString());
            }
        });
    }

    /**
     * The text sent is the Message field, not a parameter, which holds whatever the send button
     * last stored. An image send sends no text.
     */
    public void sendmsg(String imageString) {
        // Uses the shared ApiClient rather than the client built in getallmsg, so the two
        // interceptors above are not added to sends.
        final Retrofit retrofit = ApiClient.getClient();
        final ApiInterface request = retrofit.create(ApiInterface.class);
        // For a text send, ("") gives Message as the text and "" as the image; for an image send,
        // the text is "" and the image is the Base64 string. The user id is passed twice, the
        // second after the "Student" sender type.
        Call<ResponseBody> call = request.sendmsgToStudent(session.getUserId(), session.getSchoolId(), imageString.equals("") ? Message : "", "Student", session.getUserId(), imageString);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // An error status still yields text, read from the error body; string() reads
                    // and closes the whole body.
                    String responseFromServer = (response.isSuccessful() ? response.body() : response.errorBody()).string();
                    Toast.makeText(context, responseFromServer, Toast.LENGTH_SHORT).show();
                    // The raw server reply, or its error body, is always toasted. A second toast
                    // follows only on an exact match of this phrase, ignoring case.
                    if (responseFromServer.equalsIgnoreCase("Message Send Successfully")) {
                        Toast.makeText(context, "Message Sent.", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed send is only logged; the locally added entry stays in the list as if
                // sent.
                Log.i("TAG", t.toString());
            }
        });
    }

    /**
     * Returns true if the text parses as a JSON object or, failing that, as an array: "{}" and
     * "[1]" give true, "abc" gives false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inner class, so it reads the outer ChattingAl field at call time and follows any replacement
     * of it.
     */
    public class ChattingAdapter extends BaseAdapter {
        Context context;

        public ChattingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return ChattingAl.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are never exposed this way; code that needs a message reads ChattingAl by
            // position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // convertView is never reused: a fresh row is inflated on every call, because the two
            // message kinds use different layouts.
            LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView name, time, name1, time1, message;
            ChatLayout bubbleimg;
            RelativeLayout bubble;
            ImageView img;
            // Exact, case-sensitive match: only "admin" uses the left layout.
            if (ChattingAl.get(i).getType().equals("admin")) {
                convertView = lf.inflate(R.layout.chat_user1_item, null);
                time = convertView.findViewById(R.id.time);
                time1 = convertView.findViewById(R.id.time1);
                message = convertView.findViewById(R.id.message);
                name = convertView.findViewById(R.id.name);
                name1 = convertView.findViewById(R.id.name1);
                img = convertView.findViewById(R.id.img);
                bubbleimg = convertView.findViewById(R.id.bubbleImg);
                bubble = convertView.findViewById(R.id.bubble);
                // A non-empty image hides the text bubble; the image bubble gets its own sender
                // and time fields, and the url is loaded by Picasso with the icon as placeholder.
                if (!ChattingAl.get(i).getImage().equals("")) {
                    bubble.setVisibility(View.GONE);
                    bubbleimg.setVisibility(View.VISIBLE);
                    time1.setText(ChattingAl.get(i).getTime());
                    name1.setText(ChattingAl.get(i).getFrom());
                    String url = ChattingAl.get(i).getImage();
                    Picasso.get().load(url).placeholder(R.drawable.icon).into(img);
                } else {
                    bubble.setVisibility(View.VISIBLE);
                    bubbleimg.setVisibility(View.GONE);
                    name.setText(ChattingAl.get(i).getFrom());
                    message.setText(ChattingAl.get(i).getMessage());
                    time.setText(ChattingAl.get(i).getTime());
                }
            } else {
                // In this layout time_text carries the time of text rows and time carries that of
                // image rows.
                convertView = lf.inflate(R.layout.chat_user2_item, null);
                time = convertView.findViewById(R.id.time_text);
                TextView time2;
                time2 = convertView.findViewById(R.id.time);
                message = convertView.findViewById(R.id.message);
                img = convertView.findViewById(R.id.img);
                bubbleimg = convertView.findViewById(R.id.bubbleImg);
                ChatLayout bubble2;
                bubble2 = convertView.findViewById(R.id.bubble);
                if (!ChattingAl.get(i).getImage().equals("")) {
                    message.setVisibility(View.GONE);
                    bubble2.setVisibility(View.GONE);
                    bubbleimg.setVisibility(View.VISIBLE);
                    time2.setText(ChattingAl.get(i).getTime());
                    String url = ChattingAl.get(i).getImage();
                    // Just-sent entries hold the picture as Base64 text, so it is decoded here
                    // instead of loading the image by its url.
                    if (ChattingAl.get(i).isMessageJustNow()) {
                        byte[] picture = Base64.decode(url, Base64.DEFAULT);
                        img.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length));
                    } else {
                        Picasso.get().load(url).placeholder(R.drawable.icon).into(img);
                    }
                } else {
                    bubble2.setVisibility(View.VISIBLE);
                    bubbleimg.setVisibility(View.GONE);
                    message.setText(ChattingAl.get(i).getMessage());
                    time.setText(ChattingAl.get(i).getTime());
                }
            }
            return convertView;
        }
    }

    /**
     * Same action as the attach icon's click listener.
     */
    public void attach(View view) {
        selectImage();
    }

    /**
     * Shows a picker dialog whose window is set to 600 by 400 pixels. Camera uses request code 4
     * and gallery code 1, which onActivityResult tells apart.
     */
    public void selectImage() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout camera, gallery;
        View v = lf.inflate(R.layout.picimage, null);
        // The close control is a glyph from the bundled icon font, not an image.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        final TextView close = v.findViewById(R.id.iconclose);
        close.setTypeface(font);
        close.setText(R.string.fa_times_circle);
        camera = v.findViewById(R.id.camerall);
        gallery = v.findViewById(R.id.galleryll);
        builder.setView(v);
        final android.app.AlertDialog dialog = builder.create();
        dialog.getWindow().setLayout(600, 400);
        dialog.show();
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission the dialog stays open and a request is made
                // through the activity with code 1; the camera is only opened on a later tap once
                // it is granted.
                if (checkPermission()) {
                    dialog.dismiss();
                    Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(i, 4);
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.CAMERA},
                            1);
                }
            }
        });
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery result: the picture is shown in img, and its bitmap is read back from the
        // resulting drawable, then encoded as quality-100 JPEG and Base64 DEFAULT before being
        // sent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            img.setVisibility(View.VISIBLE);
            img.setImageURI(uri);
            Drawable icon = img.getDrawable();
            imageBitmap = ((BitmapDrawable) icon).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            sendmsg(encodedImage);
            Chatting_Getset gset = new Chatting_Getset();
            gset.setMessage("");
            gset.setType("Student");
            gset.setImage(encodedImage);
            // Marks the entry so the adapter decodes its Base64 image locally instead of loading
            // it as a url.
            gset.setMessageJustNow(true);
            gset.setTo("");
            gset.setTime("just now");
            ChattingAl.add(gset);
            adapter.notifyDataSetChanged();
            // Clears the text box even though an image send never uses its contents.
            chat_edit_text1.setText("");
            chat_list_view.smoothScrollToPosition(adapter.getCount() - 1);
            encodedImage = "";
        }
        // Camera result: with no output file given, the capture intent returns only a small
        // thumbnail bitmap in the "data" extra, and that is what gets sent.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            imageBitmap = (Bitmap) data.getExtras().get("data");
            img.setImageBitmap(imageBitmap);
            img.setVisibility(View.VISIBLE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            sendmsg(encodedImage);
            Chatting_Getset gset = new Chatting_Getset();
            gset.setMessage("");
            gset.setType("Student");
            gset.setImage(encodedImage);
            gset.setMessageJustNow(true);
            gset.setTo("");
            gset.setTime("just now");
            ChattingAl.add(gset);
            adapter.notifyDataSetChanged();
            chat_edit_text1.setText("");
            chat_list_view.smoothScrollToPosition(adapter.getCount() - 1);
            encodedImage = "";
        }
        // Request code 2 is never started in this fragment; the path read here is not used.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String filePath = uri.getPath();
        }
    }

    /**
     * Joins entries as key=value pairs separated by "&", each side URL-encoded as UTF-8, in
     * HashMap iteration order. For {"a": "b c"} the result is "a=b+c". Each key and the final
     * string are printed to standard output.
     */
    private String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Set set;
        set = params.entrySet();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            System.out.println("entry.getkey    =" + entry.getKey() + "   set" + set.toString());
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        System.out.println("result     " + result.toString());
        return result.toString();
    }

    /**
     * Grants are checked against the application context, and only the CAMERA permission is
     * checked.
     */
    private boolean checkPermission() {
        int result = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
