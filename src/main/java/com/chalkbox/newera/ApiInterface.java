package com.chalkbox.newera;

import com.example.hp.schoolsoft.GetterSetter.Chatting_Getset;

import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** The school server's chat calls. */
public interface ApiInterface {
    /** A student's conversation with the admin, oldest first. */
    @GET("viewallMessageAdminToStudent")
    Call<ArrayList<Chatting_Getset>> viewallMessageAdminToStudent(@Query("student_id") String studentId,
                                                                   @Query("school_id") String schoolId,
                                                                   @Query("to") String to);

    /** Adds a message to a student's conversation; image is Base64 JPEG or empty. */
    @FormUrlEncoded
    @POST("sendmsgToStudent")
    Call<ResponseBody> sendmsgToStudent(@Field("student_id") String studentId, @Field("school_id") String schoolId,
                                        @Field("message") String message, @Field("type") String type,
                                        @Field("from") String from, @Field("image") String image);
}
