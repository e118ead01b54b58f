/*
 * Shows the app's account screen, which has a payment summary, an email and password form that
 * switches between creating an account and signing in, and rows for sign-out, change-password and
 * third-party sign-in. User actions reach onViewClick, which calls the instance from
 * AccountManager.getInstance(). That manager's results come back through the AccountCallback
 * registered in onCreate. Each one is forwarded as a message to uiHandler, which closes progress
 * dialogs, shows toasts or dialogs and redraws the screen through updateAccountViews. Facebook
 * sign-in works the same way whether it arrives through the SDK callback or as a returned token in
 * onActivityResult: it first fetches the user's email from the Graph API, then logs in with that
 * email and the token. updateAccountViews reads what it shows from the AccountConfig instance on
 * each run.
 */
package com.jalnerel.mobilecare.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.AccountManager;
import com.jalnerel.mobilecare.account.helper.AccountCheckHelper;
import com.jalnerel.mobilecare.account.helper.PremiumGate;
import com.jalnerel.mobilecare.account.helper.PurchaseFlow;
import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.permission.PermissionChecker;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;
import com.jalnerel.mobilecare.framework.util.AccountUtils;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.ViewUtils;
import app.account.AccountConfig;
import net.valnelor.JsonRequestHelper;

import org.json.JSONObject;

/**
 * Views are fetched once in onCreateView and kept in fields, which updateAccountViews and
 * uiHandler then use. Ids such as Gi, Hi and ij appear in more than one section, so each lookup
 * searches only within its own section.
 */
public class AccountFragment extends BaseFragment {
    /**
     * Request code passed to startResolutionForResult. REQUEST_GOOGLE_RESOLVE takes the same
     * branch in onActivityResult.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 1;
    public static final int REQUEST_GOOGLE_RESOLVE = 2;
    /**
     * Request code whose result carries a Facebook access token in the "token" extra;
     * onActivityResult handles it.
     */
    public static final int REQUEST_FACEBOOK_LOGIN = 1000;

    private TextView accountTypeText;
    private ViewGroup paymentSection;
    /**
     * Created by initFacebook. While it is null, onActivityResult does not forward results to the
     * Facebook SDK.
     */
    private CallbackManager callbackManager;
    private ViewGroup accountSection;
    private View changePasswordView;
    private ImageView accountIcon;
    private TextView getMoreText;
    /**
     * When this is non-null, resolveGoogleSignInError launches its resolution instead of
     * connecting afresh. It is cleared if the resolution intent cannot be sent.
     */
    private ConnectionResult connectionResult;
    private GoogleApiClient googleApiClient;
    private ViewGroup changePasswordRow;
    private ViewGroup signOutRow;
    private ViewGroup signInRow;
    private View premiumRow;
    private EditText passwordEdit;
    private TextView emailText;
    private TextView expiresLabel;
    private TextView expiresDateText;
    private ViewGroup loggedInContainer;
    private ViewGroup loggedOutContainer;
    private ViewGroup signInSection;
    private TextView orText;
    private RippleButton facebookButton;
    private CheckBox privacyCheckBox;
    private TextView toggleModeText;
    private RippleButton primaryButton;
    private EditText emailEdit;
    private RippleButton signOutButton;
    /**
     * Mirrors the privacy checkbox. In create-account mode the primary button is enabled only
     * while this is true; when the toggle switches to sign-in mode the button is enabled
     * regardless.
     */
    private boolean privacyAccepted = false;
    private MessageDialog userExistDialog;
    /**
     * A separate dialog from facebookProgressDialog so the two can be shown and closed
     * independently. uiHandler closes both on every message.
     */
    private LoadingDialog progressDialog;
    private LoadingDialog facebookProgressDialog;

    private AccountConfig accountConfig = AccountConfig.getInstance();

    /**
     * Email prefilled into the form. It comes from the launch extra, else the stored account
     * email, else the device's primary account name; onPermissionResult may also set it later.
     */
    private String savedEmail;
    /**
     * Launch extras read in onCreate. param2 is the email and param1 is an id that registration
     * uses instead of DeviceIdHelper's id when it is non-empty.
     */
    private String extraEmail;
    private String extraUdid = "";


    /**
     * Set when the user starts Google sign-in. onActivityResult clears it once the client is
     * connected or connecting.
     */
    private boolean googleSignInPending;
    // Stays true until the Facebook SDK is set up; hides the Facebook sign-in views
    private boolean facebookPending = true;
    private boolean logPending;
    private AccountManager accountManager = AccountManager.getInstance();
    private PurchaseFlow purchaseFlow;
    /**
     * Comes from the param3 extra. When true, the next successful login or registration starts the
     * purchase flow, and onPurchaseRequested clears it so this happens once.
     */
    private boolean openPurchaseOnLaunch = false;
    private boolean viewDestroyed = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.logError("onActivityResult");
        switch (requestCode) {
            case REQUEST_GOOGLE_SIGN_IN:
            case REQUEST_GOOGLE_RESOLVE:
                LogUtils.logError("onActivityResult: " + resultCode + ", -1");
                // After a resolution the client may already be connecting. In that case only the
                // pending flag is cleared; connect() is called again only when the client is idle.
                if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                    LogUtils.logInfo(" sign in clicked false");
                    googleSignInPending = false;
                } else {
                    LogUtils.logInfo(" Resolved a recoverable error, now try connect() again.");
                    googleApiClient.connect();
                }
                break;
            case REQUEST_FACEBOOK_LOGIN:
                // Shown before the result code is checked. A failure posts
                // ERROR_THIRD_PARTY_LOGIN_FAILED, whose handling closes this dialog, and a cancel
                // closes it directly. On success it stays up until the account manager's result
                // reaches uiHandler.
                showFacebookProgress(getStringByKey("signing_in"));
                LogUtils.logInfo("resultCode=" + resultCode);
                if (resultCode == Activity.RESULT_OK) {//登录成功
                    if (data != null) {
                        final String token = data.getStringExtra("token");
                        // The email lookup is a blocking HTTP call, so it runs on a new thread.
                        // Its outcome reaches the UI only through uiHandler messages.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Asks the Graph API "me" endpoint for just the email field,
                                // authenticated by the returned token.
                                String url = "https://graph.facebook.com/v2.3/me?" +
                                        "fields=email&access_token=" + token;
                                try {
                                    String result = JsonRequestHelper.getInstance().getString(url);
                                    // A null or empty body counts as a failure. A body without an
                                    // email field makes getString throw, and the inner catch posts
                                    // the same failure.
                                    if (result != null && result.length() > 0) {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String email;
                                        try {
                                            email = jsonObject.getString("email");
                                        } catch (Exception e) {
                                            uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                                            return;
                                        }
                                        if (email == null || "".equals(email)) {//未获取到邮箱
                                            uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                                            LogUtils.logError("授权失败");
                                        } else {
                                            LogUtils.logInfo("授权成功：" + email);
                                            // The Facebook token goes where the email flow passes
                                            // a password. The login outcome comes back through the
                                            // callbacks set in initAccountCallbacks.
                                            accountManager.login(email, token, AccountManager.SIGNIN_FACEBOOK);
                                        }
                                    } else {//未获取到邮箱
                                        uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                                        LogUtils.logError("授权失败");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                                }
                            }
                        }).start();
                    } else {
                        uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                        LogUtils.logError("授权失败");
                    }
                } else if (resultCode == 1) {//登录取消
                    LogUtils.logError("RESULT_CANCELED");
                    dismissFacebookProgress();
                } else {//登录失败
                    uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                    LogUtils.logError("授权失败");
                }
                break;
        }

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //容错
        if(getActivity()!=null){
            Intent intent=getActivity().getIntent();
            extraEmail=intent.getStringExtra("param2");
            extraUdid = intent.getStringExtra("param1");
            openPurchaseOnLaunch = intent.getBooleanExtra("param3", false);
        }
        initAccountCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up and configured first. The permission request follows, and a
        // grant is handled in onPermissionResult.
        View view = inflater.inflate(R.layout.c, null);
        initViews(view);
        onPermissionsCheck(PermissionChecker.getAccountPermissions(), 5);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes both loading dialogs so neither outlives the view it belongs to.
        viewDestroyed = true;
        dismissProgress();
        dismissFacebookProgress();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Redraws from AccountConfig each time the fragment resumes, so state stored while it was
        // paused is shown.
        updateAccountViews();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect and disconnect are paired with onStart and onStop; both are skipped while no
        // client exists.
        if (googleApiClient == null) return;
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (googleApiClient == null) return;
        googleApiClient.disconnect();
    }

    /**
     * Binds the account rows and sign-in buttons. The Google button and the "or" separator are
     * hidden here, and updateAccountViews also hides the Facebook views while the SDK is not yet
     * set up.
     */
    private void initAccountSection() {
        TextView titleText = (TextView) accountSection.findViewById(R.id.g4);
        TextView signOutText = (TextView) accountSection.findViewById(R.id.Jd);
        orText = (TextView) accountSection.findViewById(R.id.hj);
        titleText.setText(getStringByKey("change_password"));
        signOutText.setText(getStringByKey("sign_out"));

        changePasswordView = accountSection.findViewById(R.id.Li);
        // findClickableInView is used for views whose ids onViewClick handles. Views that only
        // display are found with plain lookups.
        facebookButton = (RippleButton) findClickableInView(accountSection, R.id.Gd);

        RippleButton googleButton = (RippleButton) findClickableInView(accountSection, R.id.Hd);
        googleButton.setVisibility(View.GONE);
        orText.setVisibility(View.GONE);

        signOutButton = (RippleButton) findClickableInView(accountSection, R.id.F3);
        signInRow = (ViewGroup) findViewInView(accountSection, R.id.Ji);
        premiumRow = findViewInView(accountSection, R.id.Mi);
        signOutRow = (ViewGroup) findClickableInView(accountSection, R.id.Gi);
        changePasswordRow = (ViewGroup) findClickableInView(accountSection, R.id.Hi);

        googleButton.setText(getStringByKey("login_google_plus_str"));
        orText.setText("or");
        facebookButton.setText(getStringByKey("sign_in_facebook"));
    }

    /**
     * Builds the email and password form in create-account mode. It switches to sign-in mode when
     * a launch email was given, then prefills the email field.
     */
    private void initSignInSection() {
        loggedInContainer = (ViewGroup) signInSection.findViewById(R.id.Gi);
        loggedOutContainer = (ViewGroup) signInSection.findViewById(R.id.Hi);

        TextView title = (TextView) signInSection.findViewById(R.id.h);
        TextView descParagraphOne = (TextView) signInSection.findViewById(R.id.i);
        TextView descParagraphTwo = (TextView) signInSection.findViewById(R.id.j);
        TextView descParagraphThree = (TextView) signInSection.findViewById(R.id.k);

        title.setText(getStringByKey("account_manager_new_desc_title"));
        descParagraphOne.setText(getStringByKey("account_manager_new_desc1"));
        descParagraphTwo.setText(getStringByKey("account_manager_new_desc2_new"));
        descParagraphThree.setText(getStringByKey("account_manager_new_desc3"));


        primaryButton = (RippleButton) findClickableInView(signInSection, R.id.Q3);
        primaryButton.setText(getStringByKey("create_account_str"));

        emailEdit = (EditText) signInSection.findViewById(R.id.r5);
        emailEdit.setHint(getStringByKey("email_hint"));
        passwordEdit = (EditText) signInSection.findViewById(R.id.v5);
        passwordEdit.setHint(getStringByKey("password_hint"));

        privacyCheckBox = (CheckBox) signInSection.findViewById(R.id.f4);
        // The checkbox gates the primary button directly, whatever mode the texts show.
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privacyAccepted = isChecked;
                if (isChecked) {
                    primaryButton.setEnabled(true);
                } else {
                    primaryButton.setEnabled(false);
                }
            }
        });
        TextView privacyText = (TextView) signInSection.findViewById(R.id.mh);
        // ViewUtils builds the privacy message with its policy link. LinkMovementMethod is what
        // makes the link respond to taps.
        privacyText.setText(ViewUtils.buildLinkText(getStringByKey("register_privacy_msg"), getStringByKey("privacy_policy"), getString(R.string.fg), getResources().getColor(R.color.r0)));
        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        // Follows privacyAccepted, which stays false until the box is checked.
        primaryButton.setEnabled(privacyAccepted);
        TextView forgotPasswordText = (TextView) findClickableInView(signInSection, R.id.T5);
        forgotPasswordText.setText(Html.fromHtml("<u>" + getStringByKey("forgot") + "</u>"));
        // The mode is kept only in the texts of this toggle and the primary button. onViewClick
        // compares those texts with the localized strings to decide whether to register or sign
        // in.
        toggleModeText = (TextView) findClickableInView(signInSection, R.id.ij);
        toggleModeText.setText(getStringByKey("or_sign_in_str"));

        AccountInfo info = accountConfig.loadAccountInfo(false);
        // A non-empty launch email opens the form in sign-in mode: the toggle offers
        // create-account, and the button reads sign in.
        if (extraEmail != null&&!"".equals(extraEmail)) {
            savedEmail = extraEmail;
            toggleModeText.setText(getStringByKey("create_account_str"));
            primaryButton.setText(getStringByKey("sign_in"));
        }
        LogUtils.logInfo("email:" + savedEmail);
        // Fallback order for the prefilled email is the launch extra, then a non-blank stored
        // account email, then the primary account name. For example, with no extra and a stored
        // email made only of spaces, the primary account name is used.
        if (savedEmail == null || "".equals(savedEmail)) {
            if (info != null && info.email != null && info.email.trim().length() > 0) {
                savedEmail = info.email;
            } else {
                savedEmail = AccountUtils.getPrimaryAccountName();
            }
        }
        // A blank result leaves the field empty. onPermissionResult can still fill it later, once
        // the permission is granted.
        if (savedEmail != null && savedEmail.trim().length() > 0) {
            emailEdit.setText(savedEmail);
        } else {
            emailEdit.setText("");
        }
        // tip whose second part links to the forgot-password page
        TextView disText = (TextView) signInSection.findViewById(R.id.u6);
        // The trailing space is part of tipText, so the link begins after it. For example, with tipText
        // of length 5 and linkText of length 12, the clickable span covers 5 to 17.
        String tipText = getStringByKey("google_plus_logined_tip") + " ";
        String linkText = getStringByKey("google_plus_logined_tip_create_password");
        SpannableString spanStr = new SpannableString(tipText + linkText);
        // Tapping the linked part opens the forgot-password page, the same as the separate forgot
        // link.
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                IntentLauncher.openForgotPasswordPage();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(true);//下划线
                ds.clearShadowLayer();
            }
        }, tipText.length(), tipText.length() + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.U1)),
                tipText.length(), tipText.length() + linkText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disText.setText(spanStr);
        disText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Initializes the Facebook SDK and creates the CallbackManager that onActivityResult forwards
     * to. It then registers a login callback and finally clears facebookPending, so
     * updateAccountViews stops hiding the Facebook views.
     */
    private void initFacebook() {

        FacebookSdk.sdkInitialize(MobileCare.getInstance(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                LogUtils.logError("onInitialized");
            }
        });
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // uiHandler closes this dialog when a failure or the account manager's
                        // result arrives.
                        showFacebookProgress(getStringByKey("signing_in"));
                        AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken != null) {
                            final String token = accessToken.getToken();
                            // The "me" request runs asynchronously. Its callback extracts the
                            // email and starts the account login with the Facebook token.
                            GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {

                                    String email;
                                    try {
                                        // If the request failed and object is null, calling
                                        // getString throws. The catch then posts the failure, the
                                        // same as for a missing email field.
                                        email = object.getString("email");
                                    } catch (Exception e) {
                                        uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                                        return;
                                    }
                                    if (email == null || "".equals(email)) {//未获取到邮箱
                                        uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                                        LogUtils.logError("授权失败");
                                    } else {
                                        LogUtils.logInfo("授权成功：" + email);
                                        accountManager.login(email, token, AccountManager.SIGNIN_FACEBOOK);
                                    }
                                }
                            });
                            Bundle bundle = new Bundle();
                            //请求用户信息的权限  多个之间用逗号隔开
                            bundle.putString("fields", "email");
                            graphRequest.setParameters(bundle);
                            //调用executeAsync执行Graph请求 每个request只允许执行一次
                            graphRequest.executeAsync();
                        } else {
                            uiHandler.sendEmptyMessage(AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED);
                        }
                    }

                    // Cancel and error only log. This callback opens no progress dialog on these
                    // paths, so there is nothing to close.
                    @Override
                    public void onCancel() {
                        LogUtils.logInfoTagged("zx-FacebookLogin", "onCancel->");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        LogUtils.logInfoTagged("zx-FacebookLogin", "onError->" + exception.getMessage());
                    }
                });
        facebookPending = false;
    }

    /**
     * Each AccountManager callback except logout is turned into a uiHandler message, so the view
     * work runs on the handler's thread whatever thread the manager calls back on.
     */
    private void initAccountCallbacks() {
        accountManager.setCallback(new AccountManager.AccountCallback() {
            @Override
            public void onLoginFailed(int errorType) {
                uiHandler.sendEmptyMessage(errorType);
            }

            @Override
            public void onSessionExpired() {
                LogUtils.logInfo("token error");
                uiHandler.sendEmptyMessage(AccountManager.ERROR_NOT_SIGNED_IN);
            }

            @Override
            public void onAccountChecked(boolean expiredOrChanged) {
                // Message.obtain reuses a pooled message. The flag travels boxed in obj, and
                // uiHandler unboxes it.
                Message msg = Message.obtain();
                msg.what = AccountManager.RESULT_ACCOUNT_CHECKED;
                msg.obj = expiredOrChanged;
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onRegisterFailed(int errorType) {
                uiHandler.sendEmptyMessage(errorType);
            }

            @Override
            public void onLoginSucceeded(int signinType) {
                // The sign-in type is stored before the success message is sent, so
                // updateAccountViews can choose between the email layout and the third-party
                // layout.
                accountConfig.setSigninType(signinType);
                uiHandler.sendEmptyMessage(AccountManager.RESULT_SUCCESS);
                LogUtils.logError("login success");
            }

            @Override
            public void onLogoutSucceeded() {
                // Signs out of the third-party provider that was used for sign-in, if there was
                // one.
                int signinType = accountConfig.getSigninType();
                // 2: Facebook, 3: Google+
                if (signinType == AccountManager.SIGNIN_FACEBOOK) {
                    LoginManager.getInstance().logOut();
                } else if (signinType == AccountManager.SIGNIN_GOOGLE) {
                    if (googleApiClient == null) return;
                    if(googleApiClient.isConnected()) {
                        viewDestroyed = false;
                        Plus.AccountApi.clearDefaultAccount(googleApiClient);
                        googleApiClient.disconnect();
                    }
                }
                accountConfig.setAccountType(0);

                // The re-check reports back through onAccountChecked. The resulting uiHandler
                // message closes the progress dialog opened by the sign-out dialog and redraws the
                // views.
                accountManager.checkAccount(false);
                LogUtils.logError("logout success");
            }

            @Override
            public void onRegisterSucceeded() {
                uiHandler.sendEmptyMessage(AccountManager.RESULT_REGISTER_SUCCEEDED);
            }

            @Override
            public void onNetworkError() {
                // A network error is shown as an account-update failure, and that message also
                // redraws the views.
                uiHandler.sendEmptyMessage(AccountManager.ERROR_ACCOUNT_UPDATE_FAILED);
            }

            @Override
            public void onLogoutFailed(int errorType) {
                uiHandler.sendEmptyMessage(errorType);
            }
        });
    }

    /**
     * Binds the payment summary views; updateAccountViews fills in their contents.
     */
    private void initPaymentSection() {
        accountIcon = (ImageView) paymentSection.findViewById(R.id.l);
        TextView paymentAccountText = (TextView) paymentSection.findViewById(R.id.o);
        emailText = (TextView) paymentSection.findViewById(R.id.ij);
        accountTypeText = (TextView) paymentSection.findViewById(R.id.jj);
        TextView paymentTypeText = (TextView) paymentSection.findViewById(R.id.p);
        expiresDateText = (TextView) paymentSection.findViewById(R.id.kj);
        expiresLabel = (TextView) paymentSection.findViewById(R.id.lj);
        getMoreText = (TextView) findClickableInView(paymentSection, R.id.o6);
        // setFlags replaces all paint flags with the underline flag alone.
        getMoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        getMoreText.setText(getStringByKey("get_more"));

        paymentAccountText.setText(getStringByKey("payment_account"));
        paymentTypeText.setText(getStringByKey("payment_type"));
        expiresLabel.setText(getStringByKey("account_expires"));
    }

    /**
     * The sections must be found before their init methods run, because each init method searches
     * only within its own section.
     */
    private void initViews(View view) {
        paymentSection = (ViewGroup) view.findViewById(R.id.n);
        signInSection = (ViewGroup) view.findViewById(R.id.g);
        accountSection = (ViewGroup) view.findViewById(R.id.f);

        initPaymentSection();
        initSignInSection();
        initAccountSection();
    }

    private void startFacebookLogin() {
        // Starts the SDK login, asking for read permission for "email". The outcome reaches the
        // callback registered in initFacebook through callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, callbackManager, SingletonLists.ofSingle("email"));
    }

    /**
     * Needs a network and Google Play services. If the client is already connecting, it only shows
     * the progress dialog and leaves that attempt to finish.
     */
    private void onGoogleSignInClick() {
        if (!checkNetwork()) return;
        if (logPending) {
            showShortToast(getStringByKey("read_scan_log_error_tip"));
            return;
        }
        if (!googleApiClient.isConnecting()) {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (result != ConnectionResult.SUCCESS) {
                showToast(getStringByKey("login_google_plus_unavailable"));
                return;
            }

            LogUtils.logInfo("G+ click");
            googleSignInPending = true;
            resolveGoogleSignInError();
        } else {
            showProgress("");
        }
    }

    /**
     * Clears the launch flag first, so the purchase flow starts at most once. An account for which
     * isTypeTwo or isTypeOne is true only logs. Any other account starts the free-trial flow,
     * using a PurchaseFlow that is created lazily and reused, then closes the activity.
     */
    private void onPurchaseRequested() {
        openPurchaseOnLaunch = false;
        if (accountConfig.isTypeTwo()) {
            LogUtils.logInfo("free_trial_expire");
        } else if (accountConfig.isTypeOne()) {
            LogUtils.logError("has pro");
        } else {
            if (purchaseFlow == null)
                purchaseFlow = new PurchaseFlow(getActivity());
            purchaseFlow.startFreeTrial();
            if (getActivity() != null) getActivity().finish();
        }
    }

    /**
     * Does nothing unless signed in. Logout is triggered by the negative button, labelled ok,
     * which also shows a progress dialog that uiHandler closes when the result arrives.
     */
    private void showSignOutDialog() {
        if (!accountConfig.isLoggedIn()) return;
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getStringByKey("sign_out"));
        dialog.setMessageText(getStringByKey("sign_out_tip"));
        dialog.setPositiveButton(getStringByKey("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getStringByKey("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                dialog.dismiss();
                showProgress("");
                accountManager.logout();
            }
        });
        dialog.show();
    }

    /**
     * Shows progress, then connects from scratch when no failed connection result is held.
     * Otherwise it launches that result's resolution, whose outcome returns to onActivityResult
     * under REQUEST_GOOGLE_SIGN_IN.
     */
    private void resolveGoogleSignInError() {
        showProgress("");
        if (connectionResult == null) {
            LogUtils.logInfo("mConnectionResult is null");
            googleApiClient.connect();
        } else {
            try {
                LogUtils.logError("resolveSignInError");
                connectionResult.startResolutionForResult(getActivity(), REQUEST_GOOGLE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                connectionResult = null;
                googleApiClient.connect();
            }
        }
    }

    /**
     * The dialog is created once with the first message and then reused. Later calls show it again
     * without changing its text.
     */
    private void showFacebookProgress(String message) {
        if (facebookProgressDialog == null) {
            facebookProgressDialog = new LoadingDialog(getActivity(), message, true);
        }
        if (!facebookProgressDialog.isShowing()) facebookProgressDialog.show();
    }

    /**
     * Follows the same reuse rule. For example, if refreshAccount first creates the dialog with an
     * empty message, a later sign-in shows that same empty dialog rather than the signing-in text.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity(), message, true);
        }
        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Shown when registration reports that the user already exists. Confirming signs in with the
     * typed email and password and puts the form into sign-in mode, matching what the toggle does.
     */
    private void showUserExistDialog() {
        if(getActivity()==null) return;
        userExistDialog = new MessageDialog(getActivity());
        userExistDialog.setMessageText(getStringByKey("user_exist_and_login"));
        userExistDialog.setNegativeButton(getStringByKey("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                accountManager.login(email, password, AccountManager.SIGNIN_EMAIL);
                userExistDialog.dismiss();
                // The progress dialog is opened after the login call; the result message from the
                // account callbacks closes it.
                showProgress(getStringByKey("signing_up"));

                toggleModeText.setText(getStringByKey("create_account_str"));
                primaryButton.setText(getStringByKey("sign_in"));
                privacyCheckBox.setVisibility(View.GONE);
                primaryButton.setEnabled(true);
            }
        });
        userExistDialog.show();
    }

    /**
     * Shows the no-network toast itself, so callers only need to return when it gives false.
     */
    private boolean checkNetwork() {
        if (!NetworkUtil.isNetworkAvailable()) {
            showShortToast(getStringByKey("network_unavailable_desc"));
            return false;
        }
        return true;
    }

    private void dismissFacebookProgress() {
        if (facebookProgressDialog != null && facebookProgressDialog.isShowing()) {
            facebookProgressDialog.dismiss();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The progress dialog stays up until the check's RESULT_ACCOUNT_CHECKED message reaches
     * uiHandler.
     */
    public void refreshAccount() {
        showProgress("");
        accountManager.checkAccount(true);
    }

    /**
     * Redraws everything from AccountConfig. When signed in with the email type, it shows the
     * premium, sign-out and change-password rows; other sign-in types show only sign-out. When
     * signed out, those rows are hidden and a device id is shown as the account name. The payment
     * block then depends on isTypeOne or isTypeTwo.
     */
    public void updateAccountViews() {
        boolean isTypeOne = accountConfig.isTypeOne();
        boolean isTypeTwo = accountConfig.isTypeTwo();
        boolean isLoggedIn = accountConfig.isLoggedIn();
        String userAccount;
        if (isLoggedIn) {
            signInRow.setVisibility(View.GONE);
            loggedOutContainer.setVisibility(View.GONE);
            loggedInContainer.setVisibility(View.VISIBLE);
            if (accountConfig.getSigninType() == AccountManager.SIGNIN_EMAIL) {
                premiumRow.setVisibility(View.VISIBLE);
                signOutRow.setVisibility(View.VISIBLE);
                changePasswordRow.setVisibility(View.VISIBLE);
            } else {
                premiumRow.setVisibility(View.GONE);
                changePasswordRow.setVisibility(View.GONE);
                signOutRow.setVisibility(View.VISIBLE);
            }
            // For an isTypeOne account, the change-password view and the sign-out button are
            // hidden whatever the sign-in type.
            if (isTypeOne) {
                changePasswordView.setVisibility(View.GONE);
                signOutButton.setVisibility(View.GONE);
            } else {
                changePasswordView.setVisibility(View.VISIBLE);
                signOutButton.setVisibility(View.VISIBLE);
            }
            AccountInfo accountInfo = accountConfig.loadAccountInfo(false);
            userAccount = accountInfo.email;
        } else {
            loggedOutContainer.setVisibility(View.VISIBLE);
            loggedInContainer.setVisibility(View.GONE);
            signOutButton.setVisibility(View.GONE);
            signInRow.setVisibility(View.VISIBLE);
            premiumRow.setVisibility(View.GONE);
            changePasswordRow.setVisibility(View.GONE);
            signOutRow.setVisibility(View.GONE);
            userAccount = DeviceIdHelper.getDeviceId();
            // Only the first 8 characters are shown. For example, a 16-character id shows its
            // first 8, and a 6-character id is shown whole.
            if (userAccount.length() >= 8) {
                userAccount = userAccount.substring(0, 8);
            }
        }
        // Runs after both branches, so while the Facebook SDK is not set up it overrides the
        // visibility set above.
        if (facebookPending) {
            changePasswordView.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);
        }
        emailText.setText(userAccount);
        String accountTypeStr;
        if (isTypeOne || isTypeTwo) {
            accountTypeStr = getStringByKey(isTypeOne ? "payment_pro_user" : "account_type_trial");
            accountTypeText.setText(accountTypeStr);
            accountIcon.setImageResource(isTypeOne ? R.mipmap.s7 : R.mipmap.t7);
            expiresDateText.setVisibility(View.VISIBLE);
            expiresLabel.setVisibility(View.VISIBLE);
            String expiresDate = "";
            // A non-positive expiry time leaves the date text empty instead of formatting it.
            if (accountConfig.getExpireTime() > 0) {
                expiresDate = DateHelper.formatDateOnly(accountConfig.getExpireTime());
            }
            expiresDateText.setText(expiresDate);
            getMoreText.setVisibility(View.GONE);
        } else {
            // For basic accounts the get-more link appears only when signed out.
            if (isLoggedIn) {
                getMoreText.setVisibility(View.GONE);
            } else {
                getMoreText.setVisibility(View.VISIBLE);
            }
            accountTypeStr = getStringByKey("payment_basic_user");
            accountTypeText.setText(accountTypeStr);
            expiresDateText.setVisibility(View.GONE);
            accountIcon.setImageResource(R.mipmap.r7);
            expiresLabel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onViewClick(View view) {
        if (isFastClick()) return;
        int viewId = view.getId();
        if (viewId == R.id.Hd) {// G+登录
            onGoogleSignInClick();
        } else if (viewId == R.id.Gd) {//Facebook登录
            startFacebookLogin();
        } else if (viewId == R.id.ij) {
            // Switching mode clears the password. Create-account mode shows the privacy checkbox
            // and re-applies its gate; sign-in mode hides the checkbox and enables the button.
            passwordEdit.setText("");
            String create = toggleModeText.getText().toString();
            if (getStringByKey("or_sign_in_str").equals(create)) {
                toggleModeText.setText(getStringByKey("create_account_str"));
                primaryButton.setText(getStringByKey("sign_in"));
                privacyCheckBox.setVisibility(View.GONE);
                primaryButton.setEnabled(true);
            } else {
                toggleModeText.setText(getStringByKey("or_sign_in_str"));
                primaryButton.setText(getStringByKey("create_account_str"));
                privacyCheckBox.setVisibility(View.VISIBLE);
                primaryButton.setEnabled(privacyAccepted);
            }
        } else if (viewId == R.id.Q3) {//点击登录
            if (!checkNetwork()) return;
            // Progress is shown before the request is made, and the result message posted through
            // the account callbacks closes it.
            showProgress(getStringByKey("signing_in"));
            String btnTxt = primaryButton.getText().toString();
            String email = emailEdit.getText().toString();
            String password = passwordEdit.getText().toString();
            if (getStringByKey("create_account_str").equals(btnTxt)) {//注册账号
                // Registration uses the launch id when it is non-empty, otherwise the device id.
                // For example, a null or empty param1 falls back to DeviceIdHelper.
                String udid = extraUdid;
                if(udid==null||"".equals(udid)){
                    udid= DeviceIdHelper.getDeviceId();
                }
                accountManager.register(email, password, udid);
            } else {//登录
                accountManager.login(email, password, AccountManager.SIGNIN_EMAIL);
            }
        } else if (viewId == R.id.o6 || viewId == R.id.F3) {
            // Both the get-more link and the sign-out button run the purchase check and then close
            // the activity.
            PremiumGate.getInstance().checkPurchase();
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (viewId == R.id.Hi) {//更改密码
            if(getActivity()!=null) {
                Intent intent = new Intent(getActivity(), ModifyPwdActivity.class);
                startActivity(intent);
            }
        } else if (viewId == R.id.Gi) {//注销账号
            // Signing out needs a network; the dialog then asks for confirmation.
            if (!checkNetwork()) return;
            showSignOutDialog();
        } else if (viewId == R.id.T5) {
            IntentLauncher.openForgotPasswordPage();
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so view changes from
     * background threads and account callbacks run there. Every message first closes both progress
     * dialogs, so any result or error ends the spinner.
     */
    private final Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            dismissProgress();
            dismissFacebookProgress();
            switch (msg.what) {
                case AccountManager.RESULT_FAILED: // network error
                    showShortToast(getStringByKey("network_unavailable_desc"));
                    break;
                case AccountManager.ERROR_NO_NETWORK: // network unavailable
                    showShortToast(getStringByKey("network_unavailable_desc"));
                    break;
                case AccountManager.ERROR_LOGIN_FAILED: // login failed
                    showShortToast(getStringByKey("read_scan_log_error_tip"));
                    break;
                case AccountManager.ERROR_INVALID_EMAIL: // invalid email
                    showShortToast(getStringByKey("email_invalid_str"));
                    break;
                case AccountManager.ERROR_WRONG_PASSWORD: // wrong password
                    showShortToast(getStringByKey("password_error"));
                    break;
                case AccountManager.ERROR_INVALID_PASSWORD:
                    showShortToast(getStringByKey("reset_input_password_msg"));
                    break;
                case AccountManager.ERROR_NO_SUCH_USER: // user does not exist
                    showShortToast(getStringByKey("user_not_exist"));
                    break;
                case AccountManager.ERROR_THIRD_PARTY_LOGIN_FAILED: // third-party login failed
                    showShortToast(getStringByKey("third_party_login_failed"));
                    break;
                case AccountManager.RESULT_SUCCESS: // login succeeded
                    // A launch that asked for the purchase flow continues into it on this success.
                    // The views are redrawn afterwards either way.
                    if (openPurchaseOnLaunch) {
                        onPurchaseRequested();
                    }
                    updateAccountViews();
                    clearInput();
                    break;
                case AccountManager.RESULT_REGISTER_SUCCEEDED: // register succeeded
                    if (openPurchaseOnLaunch) {
                        onPurchaseRequested();
                    } else {
                        // The password is read before clearInput empties the field, so the success
                        // message can include it.
                        String password = passwordEdit.getText().toString();
                        showAlertDialog(null,
                                formatString("register_success_str", password));
                    }
                    updateAccountViews();
                    clearInput();
                    break;
                case AccountManager.ERROR_REGISTER_FAILED: // register failed
                    showShortToast(getStringByKey("read_scan_log_error_tip"));
                    break;
                case AccountManager.ERROR_USER_EXISTS: // user already exists
                    showUserExistDialog();
                    break;
                case AccountManager.ERROR_EMAIL_BINDING_LIMIT: // email binding limit reached
                    showShortToast(getStringByKey("email_binding_cap"));
                    break;
                case AccountManager.ERROR_ACCOUNT_UPDATE_FAILED: // account update failed
                    updateAccountViews();
                    showShortToast(getStringByKey("payment_update_account_failed"));
                    break;
                case AccountManager.RESULT_ACCOUNT_CHECKED: // account checked
                    updateAccountViews();
                    // obj holds the Boolean set in onAccountChecked. A changed account that is not
                    // isTypeOne also goes through AccountCheckHelper with the current activity.
                    boolean isDataChanged = (Boolean) msg.obj;
                    if (isDataChanged) {
                        if (!accountConfig.isTypeOne()) {
                            AccountCheckHelper helper = AccountCheckHelper.getInstance();
                            helper.setActivity(getActivity());
                            helper.checkAccount();
                        }
                        showShortToast(getStringByKey("payment_update_account_completed"));
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Only the password is cleared; the email stays for the next attempt.
     */
    private void clearInput() {
        passwordEdit.setText("");
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int type,
                                      boolean[] grantArray) {
        if (grantArray != null && grantArray.length > 0) {
            if (grantArray[0]) {
                if (TextUtils.isEmpty(savedEmail)) {
                    savedEmail = AccountUtils.getPrimaryAccountName();
                    if (!TextUtils.isEmpty(savedEmail)) {
                        emailEdit.setText(savedEmail);
                    }
                }
            }
        }
        return super.onPermissionResult(requestCode, permissions, type, grantArray);
    }
}
