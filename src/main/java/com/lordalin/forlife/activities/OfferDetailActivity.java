/*
 * Shows the detail screen for one offer. onCreate binds the views, sets a default picture and,
 * when the launching intent carries extras, passes the "id" extra to getDetail. getDetail shows
 * the loading dialog and fetches the offer through OfferService on an IO thread. On the main
 * thread it then fills the title, the date-range subtitle, the expandable description and the
 * picture. Missing extras, an empty response and a request error each end in a one-button dialog
 * whose button closes the screen.
 */
package com.lordalin.forlife.activities;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.lordalin.forlife.MainApplication;
import com.lordalin.forlife.R;
import com.lordalin.forlife.endpoint.OfferService;
import com.lordalin.forlife.endpoint.responses.OfferGetOneBadResponse;
import com.lordalin.forlife.endpoint.responses.OfferGetOneResponse;
import com.lordalin.forlife.utils.CustomAlertDialog;
import com.lordalin.forlife.utils.RetrofitException;
import com.lordalin.forlife.utils.SessionManager;
import com.lordalin.forlife.utils.Validators;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OfferDetailActivity
    extends AppCompatActivity {

  ExpandableTextView expTxt;
  private SessionManager userSession;
  /**
   * Created once in onCreate and shown by getDetail. Only onNext and onError dismiss it.
   */
  private AlertDialog progressDialog;

  private String from;
  private String through;

  private TextView title;
  private TextView subTitle;
  private ImageView mImg;
  /**
   * The intent extras. They are null when the activity was started without any, and onCreate
   * treats that as an error.
   */
  private Bundle params;
  private OfferService offerService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offer_detail);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // Setting Initial state
    userSession = new SessionManager(this);

    offerService = new OfferService((MainApplication) getApplication());

    // getting params
    params = getIntent().getExtras();

    title          = (TextView) findViewById(R.id.title);
    subTitle       = (TextView)findViewById(R.id.subTitle);
    expTxt         = (ExpandableTextView) findViewById(R.id.expand_text_view);
    mImg           = (ImageView) findViewById(R.id.detail_image);

    // This placeholder stays in place when the response has no usable image URL, because onNext
    // replaces it only for a valid URL.
    Drawable defaultImg = getResources().getDrawable(R.drawable.default_detail);
    mImg.setImageDrawable(defaultImg);

    from = getResources().getString(R.string.offer_from);
    through = getResources().getString(R.string.offer_through);

    progressDialog = CustomAlertDialog.createLoadingDialog(this);
    // loading offer detail when params exist
    if (params != null) {
      // Bundle.getInt returns 0 when other extras exist but "id" is absent, so the request is then
      // made for id 0.
      getDetail(params.getInt("id"));
    } else {
      CustomAlertDialog.openNeutralDialogWithListener(this,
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

  @Override
  public void onStart() {
    super.onStart();
    // Session Status Check
    userSession.checkSessionStatus();
  }

  /**
   * Must run after onCreate has built progressDialog and offerService, because the response
   * callbacks use the views bound there.
   */
  public void getDetail (int offerId) {
    progressDialog.show();
    Observable<OfferGetOneResponse> call = offerService.get(offerId);

    // The request runs on an IO thread while its callbacks run on the main thread, so they can
    // update views and dialogs directly.
    call
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .unsubscribeOn(Schedulers.io())
        .subscribe(new Subscriber<OfferGetOneResponse>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onNext(OfferGetOneResponse offerGetOneResponse) {
            progressDialog.dismiss();

            // A response without data is treated as no result: a dialog is shown, and its OK
            // button closes the screen.
            if (offerGetOneResponse != null
                    && offerGetOneResponse.getData() != null) {
              // A null or malformed image URL leaves the default drawable from onCreate in place.
              if (offerGetOneResponse.getData().getFirstImage() != null
                      && URLUtil.isValidUrl(offerGetOneResponse.getData().getFirstImage())) {
                Glide
                        .with(getApplicationContext())
                        .load(offerGetOneResponse.getData().getFirstImage())
                        .into(mImg);
              }

              title.setText(Validators.cutToTwoLines(offerGetOneResponse.getData().getName()));
              // The start and end dates are inserted into the prompt_from_through pattern. Like
              // the title, the resulting line is passed through Validators.cutToTwoLines.
              subTitle.setText (Validators.cutToTwoLines(String.format(
                  getString(R.string.prompt_from_through),
                  offerGetOneResponse.getData().getStartDate(),
                  offerGetOneResponse.getData().getEndDate()
              )));

              expTxt.setText(offerGetOneResponse.getData().getDescription());

            } else {
              CustomAlertDialog.openNeutralDialogWithListener(OfferDetailActivity.this,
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
            // The error is read as a RetrofitException so that its kind can choose which message
            // is shown below.
            RetrofitException error = (RetrofitException) e;
            OfferGetOneBadResponse errorBody = error.getErrorBodyAs(OfferGetOneBadResponse.class);

            if (error.getKind() == RetrofitException.Kind.NETWORK) {
              CustomAlertDialog.openNeutralDialogWithListener(OfferDetailActivity.this,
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
              // For an HTTP error, the dialog text is the data field of the error body parsed as
              // OfferGetOneBadResponse.
              CustomAlertDialog.openNeutralDialogWithListener(OfferDetailActivity.this,
                  errorBody.getData(),
                  getString(R.string.txt_ok),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      finish();
                    }
                  });
            } else {
              CustomAlertDialog.openNeutralDialogWithListener(OfferDetailActivity.this,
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
}
