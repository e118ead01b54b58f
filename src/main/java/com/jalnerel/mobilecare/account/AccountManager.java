/*
 * Runs account sign-in, registration, session checks and logout against a server through one
 * lazily created shared instance. Each public operation first checks input or connectivity on the
 * calling thread. It then starts a new thread that posts a request through ApiParamsRequest, saves
 * any returned profile into AccountConfig and PurchaseConfigStore, and reports the outcome through
 * the single AccountCallback. A shared busy flag makes an overlapping login, register, logout or
 * check call return with no effect. setCallback must be called before the operations that report
 * results.
 */
package com.jalnerel.mobilecare.account;

import app.account.AccountConfig;
import app.account.PurchaseConfigStore;
import com.jalnerel.mobilecare.account.helper.AccountCheckHelper;
import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.account.model.LoginInfo;
import com.jalnerel.mobilecare.account.model.LoginParamEntity;
import com.jalnerel.mobilecare.account.model.RegisterParamEntity;
import com.jalnerel.mobilecare.account.model.RegisterResultInfo;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;
import com.jalnerel.mobilecare.framework.api.BaseEntity;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.InputValidator;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;

/**
 * Codes 30 to 32 come from the local checks in validateInput. Other failure codes handed to the
 * callbacks are the server's result values passed through unchanged, or RESULT_FAILED when no
 * response was received.
 */
public class AccountManager {
	
	/**
	 * 请求成功。
	 */
	public static final int RESULT_SUCCESS = 0;
	/**
	 * 请求失败。
	 */
	public static final int RESULT_FAILED = -1;
	
	public static final int ERROR_LOGIN_FAILED = 1;
	public static final int ERROR_USER_EXISTS = 2;
	public static final int ERROR_WRONG_PASSWORD = 3;
	public static final int ERROR_NO_SUCH_USER = 4;
	public static final int ERROR_REGISTER_FAILED = 14;
	public static final int ERROR_EMAIL_BINDING_LIMIT = 15;
	/**
	 * 登录错误码：未登录。
	 */
	public static final int ERROR_NOT_SIGNED_IN = 5;
	
	/**
	 *没有网络
	 */
	public static final int ERROR_NO_NETWORK = 30;
	/**
	 * 邮箱无效。
	 */
	public static final int ERROR_INVALID_EMAIL = 31;
	/**
	 * 密码长度不足4位。
	 */
	public static final int ERROR_INVALID_PASSWORD = 32;
	public static final int ERROR_ACCOUNT_UPDATE_FAILED = 33;
	public static final int ERROR_THIRD_PARTY_LOGIN_FAILED = 34;
	public static final int RESULT_ACCOUNT_CHECKED = 35;
	public static final int RESULT_REGISTER_SUCCEEDED = 36;

	/**
	 * 账号签到方式：邮箱。
	 */
	public static final int SIGNIN_EMAIL = 1;
	/**
	 * 账号签到方式：密码原样提交，不做哈希。
	 */
	public static final int SIGNIN_FACEBOOK = 2;
	/**
	 * 账号签到方式：密码原样提交，不做哈希。
	 */
	public static final int SIGNIN_GOOGLE = 3;
	
	private static AccountManager instance;
	/**
	 * Every reporting path uses this without a null check, so a missing callback throws when a
	 * result arrives. It is shared by all requests, so replacing it redirects results of requests
	 * still running.
	 */
	private AccountCallback callback;
	/**
	 * Set to true by a worker thread when its request starts and cleared when the response
	 * returns, before any callback runs. login, logout, register and checkAccount return silently
	 * while it is true; logoutSilently ignores it.
	 */
	private boolean busy = false;

	private AccountManager() {

	}
	
	private boolean validateInput(String email, String password) {
		return validateInput(email, password, false);
	}

	/**
	 * Sends a local validation error to the login or register failure callback, matching the
	 * operation that asked.
	 */
	private void notifyInputError(boolean forLogin, int errorCode) {
		if (forLogin) {
			callback.onLoginFailed(errorCode);
		} else {
			callback.onRegisterFailed(errorCode);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure. Input with both a bad email and a
	 * short password reports only ERROR_INVALID_EMAIL. Errors are reported synchronously on the
	 * calling thread.
	 */
	private boolean validateInput(String email, String password, boolean forLogin) {
		
		if (!InputValidator.isValidEmail(email)) {
			notifyInputError(forLogin, ERROR_INVALID_EMAIL);
			return false;
		}

		// A null password throws here. "abc" (length 3) is rejected, while "abcd" passes.
		if (password.length() < 4) {
			notifyInputError(forLogin, ERROR_INVALID_PASSWORD);
			return false;
		}
		
		if(!NetworkUtil.isNetworkAvailable()){
			notifyInputError(forLogin, ERROR_NO_NETWORK);
			return false;
		}

		return true;
	}

	/**
	 * The lock is taken only while the instance is still null, so later calls return without
	 * synchronizing.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			synchronized (AccountManager.class) {
				if (instance == null) {
					instance = new AccountManager();
				}
			}
		}

		return instance;
	}

	/**
	 * 检查用户登录信息合法性
	 */
	public void checkAccount(final boolean isShowUi) {
		if (busy) {
			return;
		}

		// The session check runs off the calling thread. Its result reaches the callback on that
		// worker thread.
		Thread checkingTask = new Thread() {

			@Override
			public void run() {
				busy = true;
				BaseEntity profileEntity = AccountCheckHelper.fetchProfile();
				busy = false;
				if (profileEntity == null) {
					callback.onNetworkError();
					return;
				}
				// Result 0 leads to onAccountChecked and 5 leads to onSessionExpired. Any other
				// code, like a null response, is reported as onNetworkError.
				switch (profileEntity.result) {
				case RESULT_SUCCESS:
					callback.onAccountChecked(isShowUi);
					break;
				case ERROR_NOT_SIGNED_IN:
					callback.onSessionExpired();
					break;
				default:
					callback.onNetworkError();
					break;
				}
			}
		};

		checkingTask.start();
	}

	/**
	 * 静默登出
	 */
	public void logoutSilently() {
		
		// With no network this returns without any callback or local change.
		if(! NetworkUtil.isNetworkAvailable()){
			return;
		}	
		
		Thread loggingOutTask = new Thread() {

			@Override
			public void run() {
				
				ApiParamsRequest request = new ApiParamsRequest(
						30000);
				BaseApiParamEntity paramEntity = new BaseApiParamEntity();
				paramEntity.setType("logout");
				BaseEntity logoutInfo = request.getPostResultWithoutDownlineEvent(paramEntity,
						BaseEntity.class);
				// Local account data is cleared whenever any response arrives, whatever its result
				// code. Nothing is reported in either case.
				if (logoutInfo != null) {
					// clean data
					AccountConfig.getInstance().logout();	

				}
			}
		};

		loggingOutTask.start();
	}
	
	/**
	 * 注销
	 */
	public void logout() {
		// Connectivity is checked before busy, so a missing network is reported even during
		// another request, while a busy state returns silently.
		if(! NetworkUtil.isNetworkAvailable()){
			callback.onLogoutFailed(ERROR_NO_NETWORK);
			return;
		}		
		
		if (busy) {
			return;
		}

		Thread loggingOutTask = new Thread() {

			@Override
			public void run() {
				busy = true;
				ApiParamsRequest request = new ApiParamsRequest(
						30000);
				BaseApiParamEntity paramEntity = new BaseApiParamEntity();
				paramEntity.setType("logout");
				BaseEntity logoutInfo = request.getPostResult(paramEntity,
						BaseEntity.class);
				busy = false;
				// A non-null response clears local account data even when its result code is a
				// failure.
				if (logoutInfo != null) {
					// clean data
					AccountConfig.getInstance().logout();
					
					switch (logoutInfo.result) {
					case RESULT_SUCCESS:
						LogUtils.logInfo("logoutSucceed");
						callback.onLogoutSucceeded();
						break;
					default:
						// report user logout fail.
						callback.onLogoutFailed(logoutInfo.result);
						break;
					}
				} else {
					callback.onLogoutFailed(RESULT_FAILED);
				}
			}
		};

		loggingOutTask.start();
	}

	/**
	 * Registration always records SIGNIN_EMAIL as the sign-in type and stores the salted hash as
	 * the password, never the plain text.
	 */
	private void startRegister(final String email, final String password,
			final String deviceId) {
		
		if (busy) {
			return;
		}

		Thread registerThread = new Thread() {
			@Override
			public void run() {
				busy = true;
				ApiParamsRequest request = new ApiParamsRequest(
						30000);
				RegisterParamEntity paramEntity = new RegisterParamEntity();
				paramEntity.username = email;
				paramEntity.deviceid = deviceId;
				paramEntity.hash = AccountConfig.hashWithSalt(password);
				paramEntity.version = String.valueOf(AppEnvironment.getVersionCode());
				// Only the third element of the device info array is sent.
				paramEntity.deviceinfo = DeviceUtils.getDeviceInfo()[2];
				RegisterResultInfo result = request.getPostResult(paramEntity,
						RegisterResultInfo.class);
				busy = false;
				if (result != null) {
					if (result.isSuccess()) {
						AccountInfo info = new AccountInfo();
						info.email = paramEntity.username;
						info.password = AccountConfig.hashWithSalt(password);
						info.token = result.token;
						info.type = result.profile.licencetype;
						// Multiplying by 1000L makes the arithmetic use long, so 60 becomes 60000L
						// without int overflow on large values.
						info.servertime = result.profile.servertime * 1000L;
						info.expiretime = result.profile.expiretime * 1000L;
						info.subscriptionid = result.profile.subscriptionid;
						info.codetype = result.profile.codetype;
						AccountConfig accountConfig = AccountConfig.getInstance();
						accountConfig.saveAccountInfo(info);
						accountConfig.setSigninType(SIGNIN_EMAIL);
						accountConfig.setBackupTime(result.profile.lastbackuptime * 1000L);
						// Records the current time as the moment the account type status was
						// refreshed.
						PurchaseConfigStore config = new PurchaseConfigStore();
						config.setAccountTypeStatusTime(System
								.currentTimeMillis());
						callback.onRegisterSucceeded();
					} else {
						// report register failed, pass error code to UI side.
						callback.onRegisterFailed(result.result);
					}
				} else {
					callback.onRegisterFailed(RESULT_FAILED);
				}
			}
		};

		registerThread.start();
	}
	
	public void register(final String email, final String password, final String deviceId){
		
		// Validation runs with forLogin false, so its errors reach onRegisterFailed. The busy
		// check happens only afterwards, inside startRegister.
		if (validateInput(email, password)) {
			startRegister(email, password, deviceId);
		}
		
	}
	
	public void setCallback(AccountCallback callback) {
		this.callback = callback;
	}
	
	public void login(final String email, final String password, final int type) {
		
		// Input is validated before busy is checked, so bad input is reported even while another
		// request is running.
		if (!validateInput(email, password, true)) {
			return;
		}
		
		if (busy) {
			return;
		}

		Thread loginThread = new Thread() {
			@Override
			public void run() {
				busy = true;
				ApiParamsRequest request = new ApiParamsRequest();
				LoginParamEntity paramEntity = new LoginParamEntity();
				paramEntity.version = Integer.toString(AppEnvironment.getVersionCode());
				paramEntity.deviceinfo = DeviceUtils.getDeviceInfo()[2];
				paramEntity.deviceid = DeviceIdHelper.getDeviceId();
				paramEntity.username = email;
				paramEntity.from = type;
				// Facebook and Google sign-ins send the password unchanged, while email sign-in
				// sends its salted hash. The sent value is also what gets stored as the account
				// password.
				paramEntity.hash = (type == SIGNIN_FACEBOOK || type == SIGNIN_GOOGLE)
						? password : AccountConfig.hashWithSalt(password);

				LoginInfo result = request.getPostResult(paramEntity,
						LoginInfo.class);
				
				busy = false;
				
				if(result == null){
					callback.onLoginFailed(RESULT_FAILED);
					return;
				}
				
				// A successful response without a profile is treated as a failure, using the
				// server's result code.
				if( !result.isSuccess() || result.profile == null){
					callback.onLoginFailed(result.result);
					return;
				}
				
				AccountInfo info = new AccountInfo();
				info.email = paramEntity.username;
				info.password = paramEntity.hash;
				info.token = result.token;
				info.oldContacts = result.contacts;
				info.oldCallLogs = result.calllogs;
				info.type = result.profile.licencetype;
				info.servertime = result.profile.servertime * 1000L;
				info.expiretime = result.profile.expiretime * 1000L;
				info.subscriptionid = result.profile.subscriptionid;
				info.trialstatus = result.profile.trialstatus;
				info.codetype = result.profile.codetype;
				AccountConfig config = AccountConfig.getInstance();
				config.saveAccountInfo(info);
				config.setSigninType(type);
				config.setBackupTime(result.profile.lastbackuptime * 1000L);
				PurchaseConfigStore cfgStore = new PurchaseConfigStore();
				cfgStore.setAccountTypeStatusTime(System.currentTimeMillis());

				// The account is already saved at this point. Only an exact RESULT_SUCCESS
				// produces onLoginSucceeded; any other code accepted by isSuccess() goes to
				// onLoginFailed.
				if (result.result == RESULT_SUCCESS) {
					callback.onLoginSucceeded(type);
				} else {
					// pass result state to UI.
					callback.onLoginFailed(result.result);
				}
	        }
		};

		loginThread.start();
	}

	/**
	 * Apart from the input-validation errors, all methods are invoked on the worker thread that
	 * made the request, not on the thread that called the operation.
	 */
	public interface AccountCallback {

		/**
		 * on login valid account after check
		 */
		public void onAccountChecked(boolean isShowToast);

		/**
		 * on register result success
		 */
		public void onRegisterSucceeded();
		public void onLoginSucceeded(int accountSignType);

		/**
		 * on register failed result code as param pass to UI side
		 */
		public void onRegisterFailed(int errorCode);
		public void onLoginFailed(int errorCode);

		/**
		 * on session expired
		 */
		public void onSessionExpired();
		
		/**
		 * on logout succeed
		 */
		public void onLogoutSucceeded();
		
		/**
		 * on logout failed
		 */
		public void onLogoutFailed(int errorCode);
		
		/**
		 * on network error
		 */
		public void onNetworkError();
	}
}
