/*
 * Shows the detail for one program: a brand logo, a name and points in the program's text colour,
 * and a reward image with a coloured bar filled to a progress value. onCreate binds the views,
 * shows the loading dialog and, when extras are present, calls getDetailInfo with the "id" extra.
 * The response is drawn with two passes of setLogoProgress. The first pass uses the background
 * colour for both colours, so nothing looks filled. The second runs half a second after the reward
 * image loads and uses the fill colour, so the fill then appears. The subscription is kept in a
 * field so onDestroy can cancel it, and every error dialog closes the screen.
 */
package com.lordalin.forlife.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.ProgramService;
import com.lordalin.forlife.endpoint.responses.BaseResponse;
import com.lordalin.forlife.endpoint.responses.ProgramGetOneResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.SessionManager;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProgramDetailActivity
    extends AppCompatActivity {

  private ProgramService programService;
  private SessionManager userSession;
  private AlertDialog progressDialog;

  // components in view
  private RelativeLayout groupView;
  /**
   * lower and upper split the area vertically, and starter and ender split it horizontally.
   * setLogoProgress sizes each pair by layout weight.
   */
  private LinearLayout lower;
  private LinearLayout upper;
  private LinearLayout starter;
  private LinearLayout ender;
  private ImageView brandLogo;
  private ImageView rewardImage;
  private TextView textName;
  private TextView textPoints;

  private Bundle params;
  /**
   * Set in getDetailInfo and cancelled in onDestroy. It stays null when no request was started.
   */
  private Subscription detailSubscription;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_program_detail);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // Setting Initial state
    userSession = new SessionManager(this);

    programService = new ProgramService((MainApplication) getApplication());

    groupView = (RelativeLayout) findViewById(R.id.group_view);
    upper = (LinearLayout) findViewById(R.id.upper);
    lower = (LinearLayout) findViewById(R.id.lower);
    starter = (LinearLayout) findViewById(R.id.starter);
    ender = (LinearLayout) findViewById(R.id.ender);
    brandLogo = (ImageView) findViewById(R.id.brand_logo);
    rewardImage = (ImageView) findViewById(R.id.reward_image);
    textName = (TextView) findViewById(R.id.text_name);
    textPoints = (TextView) findViewById(R.id.text_points);

    progressDialog = CustomAlertDialog.createLoadingDialog(this);
    // The loading dialog is dismissed in onCompleted or onError of the request, or before the
    // message shown when there is no request.
    progressDialog.show();

    // getting params
    params = getIntent().getExtras();
    // loading program detail when params exist
    if (params != null) {
      // Bundle.getInt gives 0 if extras exist without an "id" key, so the request is then made for
      // id 0.
      getDetailInfo(params.getInt("id"));
    } else {
      // The loading dialog is dismissed first so that it does not remain behind the message.
      progressDialog.dismiss();
      CustomAlertDialog.openNeutralDialogWithListener(this,
              getString(R.string.txt_no_results),
              getString(R.string.txt_ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  finish();
                }
              });
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Session Status Check
    userSession.checkSessionStatus();
  }

  //shows filled progress
  private void setLogoProgress (String direction, int progress, int color, int color2) {

    // The parent is set to color2 as well, so any area the bands do not cover matches the unfilled
    // colour.
    groupView.setBackgroundColor(color2);

    LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(0, 0);
    LinearLayout.LayoutParams parm2 = new LinearLayout.LayoutParams(0, 0);

    //clean up - default unfilled
    lower.setLayoutParams(parm);
    lower.setBackgroundColor(color2);

    upper.setLayoutParams(parm);
    upper.setBackgroundColor(color2);

    starter.setLayoutParams(parm);
    starter.setBackgroundColor(color2);

    ender.setLayoutParams(parm);
    ender.setBackgroundColor(color2);

    // Each case colours only one band with color; the other three keep color2 from the reset
    // above.
    switch (direction) {
      case "U":
        lower.setBackgroundColor(color);
        parm.width = LinearLayout.LayoutParams.MATCH_PARENT;
        parm.height = 0;
        parm.weight = progress;
        lower.setLayoutParams(parm);

        parm2.width = LinearLayout.LayoutParams.MATCH_PARENT;
        parm2.height = 0;
        parm2.weight = 100 - progress;
        upper.setLayoutParams(parm2);
        break;
      case "D":
        upper.setBackgroundColor(color);
        parm.width = LinearLayout.LayoutParams.MATCH_PARENT;
        parm.height = 0;
        parm.weight = (100 - progress);
        lower.setLayoutParams(parm);

        parm2.width = LinearLayout.LayoutParams.MATCH_PARENT;
        parm2.height = 0;
        parm2.weight = progress;
        upper.setLayoutParams(parm2);
        break;
      // R and L work the same way on the horizontal pair, using width 0 with a weight. For
      // example, "L" with progress 30 gives starter 70 parts and ender 30 parts in color.
      case "R":
        starter.setBackgroundColor(color);

        parm.width = 0;
        parm.height =  LinearLayout.LayoutParams.MATCH_PARENT;
        parm.weight = progress;
        starter.setLayoutParams(parm);

        parm2.width = 0;
        parm2.height = LinearLayout.LayoutParams.MATCH_PARENT;
        parm2.weight = 100 - progress;
        ender.setLayoutParams(parm2);
        break;
      case "L":
        ender.setBackgroundColor(color);

        parm.width = 0;
        parm.height = LinearLayout.LayoutParams.MATCH_PARENT;
        parm.weight =  (100 - progress);
        starter.setLayoutParams(parm);

        parm2.width = 0;
        parm2.height = LinearLayout.LayoutParams.MATCH_PARENT;
        parm2.weight = progress;
        ender.setLayoutParams(parm2);
        break;
      default:
        break;
    }
  }

  //sets text and paints text
  private void setTextColorAndContent(int color, String name, String points) {
    // Both texts share one colour. The points text gets " pts" appended, so "12" is shown as "12
    // pts".
    textName.setText(name);
    textName.setTextColor(color);
    textPoints.setText(points + " pts");
    textPoints.setTextColor(color);
  }

  //loads program detail and sets reward image and logo
  private void getDetailInfo (final int programId) {
    // The request subscribes on an IO thread and delivers results on the main thread. The returned
    // Subscription is stored so onDestroy can cancel it.
    Observable<ProgramGetOneResponse> call = programService.get(programId);

    detailSubscription = call
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .unsubscribeOn(Schedulers.io())
        .subscribe(new Subscriber<ProgramGetOneResponse>() {
          @Override
          public void onCompleted() {
            // The dialog shown in onCreate is dismissed only here and in onError. onCompleted
            // follows onNext, so the dialog stays up while onNext draws the views.
            progressDialog.dismiss();
          }

          @Override
          public void onNext(final ProgramGetOneResponse programGetOneResponse) {

            //process all info to setup view
            if (programGetOneResponse != null
                && programGetOneResponse.getData() != null) {
              // Set logo reward
              Glide
                  .with(getApplicationContext())
                  .load(programGetOneResponse.getData().getLogo())
                  .into(brandLogo);

              // set name and points
              setTextColorAndContent(programGetOneResponse.getData().getTextColor(),
                  programGetOneResponse.getData().getUsername(),
                  String.valueOf((int)programGetOneResponse.getData().getPoints())
                  );

              //sets the progress unfilled, using the background color
              setLogoProgress(programGetOneResponse.getData().getFillDirection(),
                  programGetOneResponse.getData().getProgressNumber(),
                  programGetOneResponse.getData().getBgColor(),
                  programGetOneResponse.getData().getBgColor()
                  );

              // Both listener methods return false, so Glide still puts the result into
              // rewardImage itself. The listener only schedules the fill.
              Glide
                  .with(getApplicationContext())
                  .load(programGetOneResponse.getData().getFgImage())
                  .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                               boolean isFirstResource) {
                      // If the load fails, no fill is scheduled and the bands stay in the
                      // background colour.
                      return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                      // The Handler is created inside Glide's callback on the main thread, so the
                      // delayed fill runs there. It runs 500 ms after the image is ready and uses
                      // the same direction and progress, but with the fill colour.
                      new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                          //delay fill progress
                          setLogoProgress(programGetOneResponse.getData().getFillDirection(),
                              programGetOneResponse.getData().getProgressNumber(),
                              programGetOneResponse.getData().getFillColor(),
                              programGetOneResponse.getData().getBgColor()
                          );
                        }
                      }, 500L);

                      return false;
                    }
                  })
                  .into(rewardImage);

            } else {
              CustomAlertDialog.openNeutralDialogWithListener(ProgramDetailActivity.this,
                  getString(R.string.txt_no_results),
                  getString(R.string.txt_ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      finish();
                    }
                  });
            }
          }

          @Override
          public void onError(Throwable e) {
            progressDialog.dismiss();
            RetrofitException error = (RetrofitException) e;
            // The error body is parsed as BaseResponse. For HTTP errors, its message becomes the
            // dialog text.
            BaseResponse errorBody = error.getErrorBodyAs(BaseResponse.class);

            if (error.getKind() == RetrofitException.Kind.NETWORK) {
              CustomAlertDialog.openNeutralDialogWithListener(ProgramDetailActivity.this,
                  getString(R.string.err_connection),
                  getString(R.string.txt_ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      finish();
                    }
                  });
            } else if (error.getKind() == RetrofitException.Kind.HTTP) {
              CustomAlertDialog.openNeutralDialogWithListener(ProgramDetailActivity.this,
                  errorBody.getMessage(),
                  getString(R.string.txt_ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      finish();
                    }
                  });
            } else {
              CustomAlertDialog.openNeutralDialogWithListener(ProgramDetailActivity.this,
                  getString(R.string.err_unknown),
                  getString(R.string.txt_ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      finish();
                    }
                  });
            }
          }
        });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A request still running would fill the views of this destroyed screen.
    if (detailSubscription != null) {
      detailSubscription.unsubscribe();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item is reported as handled by returning true, but only the home arrow closes the
    // screen.
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      default:
        break;
    }
    return true;
  }
}
