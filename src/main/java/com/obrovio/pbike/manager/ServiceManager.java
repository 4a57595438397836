/*
 * Wraps several REST service clients behind one object that holds a base URL, a session token and
 * the user's login and password. Most public methods follow one path. checkToken obtains a token
 * through auth when none is held. A fresh service client built from mUrl makes the call with
 * mToken. If the server answers with an error whose message says the token has expired, renewToken
 * signs in again with the stored credentials and the same call is repeated once. createUser,
 * login, auth, relogin, sendPasswordCode and renewPassword skip that path. Credentials must be
 * present, from login or setCredentials, before any renewal, because renewToken reads them
 * directly.
 */
package com.obrovio.pbike.manager;

import android.text.TextUtils;
import android.util.Base64;

import com.obrovio.pbike.apirest.AccountService;
import com.obrovio.pbike.apirest.ContactsService;
import com.obrovio.pbike.apirest.DataSubscriptionService;
import com.obrovio.pbike.apirest.NotificationService;
import com.obrovio.pbike.apirest.PBikeService;
import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.apirest.UserBikeService;
import com.obrovio.pbike.apirest.UserPBikeService;
import com.obrovio.pbike.apirest.request.AuthRequest;
import com.obrovio.pbike.apirest.request.CreateBikeLinkRequest;
import com.obrovio.pbike.apirest.request.CreateUserPBikeAlarmRequest;
import com.obrovio.pbike.apirest.request.GetUserNotificationRequest;
import com.obrovio.pbike.apirest.request.GetUsersByPhoneRequest;
import com.obrovio.pbike.apirest.request.GetUsersRequest;
import com.obrovio.pbike.apirest.request.LinkUserPbikeRequest;
import com.obrovio.pbike.apirest.request.LoginRequest;
import com.obrovio.pbike.apirest.request.NewUserBikeRequest;
import com.obrovio.pbike.apirest.request.NewUserRequest;
import com.obrovio.pbike.apirest.request.PasswordChangeRequest;
import com.obrovio.pbike.apirest.request.RenewPasswordRequest;
import com.obrovio.pbike.apirest.request.SendUserNotificationRequest;
import com.obrovio.pbike.apirest.request.SetUserNotificationCancelRequest;
import com.obrovio.pbike.apirest.request.SetUserNotificationReadedRequest;
import com.obrovio.pbike.apirest.request.SetUserPBikePositionRequest;
import com.obrovio.pbike.apirest.request.UpdatePBikeRequest;
import com.obrovio.pbike.apirest.request.UpdateUserBikeRequest;
import com.obrovio.pbike.apirest.request.UpdateUserPBikeAlarmContactsRequest;
import com.obrovio.pbike.apirest.request.UpdateUserPBikeAlarmRequest;
import com.obrovio.pbike.apirest.request.UpdateUserRequest;
import com.obrovio.pbike.apirest.request.UserPBikeCommandRequest;
import com.obrovio.pbike.apirest.response.BlobResponse;
import com.obrovio.pbike.apirest.response.FirmwareVersionResponse;
import com.obrovio.pbike.apirest.response.UserPBikeAlarmResponse;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.model.account.ContactPhoto;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.model.account.User;
import com.obrovio.pbike.model.account.UserContact;
import com.obrovio.pbike.model.account.UserPhoto;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;
import com.obrovio.pbike.model.bike.BikePhoto;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.PBikeFlag;
import com.obrovio.pbike.model.pbike.PBikeMode;
import com.obrovio.pbike.model.pbike.PBikeType;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;
import com.obrovio.pbike.model.subscription.PBikeSubscriptionData;

import java.io.IOException;

/**
 * Keeps all session state in three package-visible instance fields and nothing static. Two
 * managers built for the same URL therefore authenticate separately and never see each other's
 * token.
 */
public class ServiceManager {

    /**
     * Builds a new manager on every call rather than returning a shared one. The result starts
     * with no token and no credentials, so the caller must keep the returned object to keep its
     * session.
     */
    public static ServiceManager getInstance(String url) {
        return new ServiceManager(url);
    }

    /**
     * Only the URL is set here. mToken and mCredentials stay null until login, setCredentials or a
     * token renewal fills them.
     */
    private ServiceManager(String url) {
        mUrl = url;
    }

    /**
     * Supplies the login and password that renewToken sends to auth. A manager where login never
     * succeeded needs this before any token-protected call, because checkToken on a null token
     * goes straight to renewToken, which reads these credentials. Passing null clears them, after
     * which relogin throws NullCredentialsException.
     */
    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Not token-protected: there is no checkToken and no retry. The returned User does not set the
     * token or the credentials, so a later protected call still needs login or setCredentials
     * first.
     */
    public User createUser(String firstName, String lastName, String email, String password, String phone, String contactPhone,
                           String identityCard, String birthDate, String photo, String country) throws IOException, RestException {
        NewUserRequest request = new NewUserRequest(firstName, lastName, email, password, phone, contactPhone, identityCard, birthDate, photo, country);
        return getAccountService().createUser(request);
    }

    public void login(String clientAppId, String clientDevice, String clientOS, int clientHeight, String clientResolution, String clientVersion,
                      String username, String password) throws IOException, RestException {
        // Only the client version is Base64-encoded; the other client fields go out as given.
        // getBytes uses the platform default charset, and the DEFAULT flag ends the encoded text
        // with a newline. Example: "1.0" encodes to "MS4w" followed by a line break.
        String encodedClientVersion = Base64.encodeToString(clientVersion.getBytes(), Base64.DEFAULT);
        LoginRequest request = new LoginRequest(clientAppId, clientDevice, clientOS, clientHeight, clientResolution, encodedClientVersion, username, password);
        // The token is stored before the credentials, and both assignments come only after the
        // service call returns. A login that throws therefore leaves the previous token and
        // credentials unchanged.
        mToken = getAccountService().login(request);
        mCredentials = new Credentials(username, password);
    }

    /**
     * Returns a token without storing it; renewToken is what assigns the result to mToken. Calling
     * this directly leaves the manager's own session untouched.
     */
    public String auth(String clientURI, String username, String password) throws IOException, RestException {
        AuthRequest request = new AuthRequest(clientURI, username, password);
        return getAccountService().auth(request);
    }

    /**
     * Repeats login with the stored credentials and new client details, replacing mToken. It
     * throws NullCredentialsException before any network call when no credentials are held.
     */
    public void relogin(String clientAppId, String clientDevice, String clientOS, int clientHeight, String clientResolution, String clientVersion) throws IOException, RestException, NullCredentialsException {
        if (mCredentials == null) {
            throw new NullCredentialsException("Credentials are null");
        }
        // Runs through login, so mCredentials is reassigned to a new Credentials built from the
        // same login and password.
        login(clientAppId, clientDevice, clientOS, clientHeight, clientResolution, clientVersion, mCredentials.getLogin(), mCredentials.getPassword());
    }

    /**
     * The first token-protected call. Every method below that calls checkToken has this same
     * shape, described here once.
     */
    public User getUser() throws IOException, RestException {
        // Makes sure a token exists. With a null or empty mToken this calls auth through
        // renewToken before the request, so the first protected call on a fresh manager that has
        // credentials signs in without a separate login.
        checkToken();
        // One client serves both the first attempt and the retry. Because the getters build a new
        // client on each call, no client outlives a single public method.
        AccountService service = getAccountService();
        try {
            return service.getUser(mToken);
        } catch (RestException ex) {
            // Retries at most once. If the repeat call also fails, its exception reaches the
            // caller, and a failure inside renewToken replaces the original error. Example: a
            // message containing "token has expired" leads to auth and then a second getUser,
            // while any other message is rethrown at once.
            if (isTokenException(ex)) {
                renewToken();
                // mToken is read again here, after renewToken assigned the new value, so the retry
                // does not resend the expired token.
                return service.getUser(mToken);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Only the photo gets a derived flag. The other fields, null included, are passed on as given.
     */
    public void updateUser(String firstName, String lastName, String email, String phone, String contactPhone,
            String photo, String birthDate, String country) throws IOException, RestException {
        checkToken();
        // TextUtils.isEmpty treats both null and "" as empty, so either gives usePhoto 0 and any
        // non-empty string gives 1. Example: photo "" gives 0, photo "abc" gives 1.
        int usePhoto = (!TextUtils.isEmpty(photo)) ? 1 : 0;
        // The request is built once before the try, so the retry after renewal sends the identical
        // object.
        UpdateUserRequest request = new UpdateUserRequest(firstName, lastName, email, phone, contactPhone, photo, birthDate, usePhoto, country);
        AccountService service = getAccountService();
        try {
            service.updateUser(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.updateUser(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Both passwords travel in one request. mCredentials is not touched here and still holds
     * whatever password was stored before, which is the one renewToken will send.
     */
    public void changePassword(String oldPassword, String newPassword) throws IOException, RestException {
        checkToken();
        PasswordChangeRequest request = new PasswordChangeRequest(oldPassword, newPassword);
        AccountService service = getAccountService();
        try {
            service.changePassword(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.changePassword(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same check, call and single retry as getUser; it reads the photo record for the token's
     * user.
     */
    public UserPhoto getUserPhoto() throws IOException, RestException {
        checkToken();
        AccountService service = getAccountService();
        try {
            return service.getUserPhoto(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUserPhoto(mToken);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns the contacts array as the service gives it; nothing here filters it.
     */
    public UserContact[] getUserContacts() throws IOException, RestException {
        checkToken();
        AccountService service = getAccountService();
        try {
            return service.getUserContacts(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUserContacts(mToken);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Runs without a token: there is no checkToken and no retry, so it works on a manager that has
     * never authenticated.
     */
    public void sendPasswordCode(String userLogin) throws IOException, RestException {
        getAccountService().sendPasswordCode(userLogin);
    }

    /**
     * Also token-free. The username, code and new password go in one request, and mCredentials is
     * left as it was.
     */
    public void renewPassword(String username, String code, String password) throws IOException, RestException {
        RenewPasswordRequest request = new RenewPasswordRequest(username, code, password);
        getAccountService().renewPassword(request);
    }

    /**
     * Goes through the contacts client, keyed by the contact id string, with the usual single
     * retry.
     */
    public ContactPhoto getContactPhoto(String contactId) throws IOException, RestException {
        checkToken();
        ContactsService service = getContactsService();
        try {
            return service.getContactPhoto(mToken, contactId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getContactPhoto(mToken, contactId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * take and skip are forwarded untouched for paging. No bounds are checked here, so zero or
     * negative values reach the server as they are.
     */
    public User[] getUsers(String userId, String email, String phone, int take, int skip) throws IOException, RestException {
        checkToken();
        GetUsersRequest request = new GetUsersRequest(userId, email, phone, take, skip);
        ContactsService service = getContactsService();
        try {
            return service.getUsers(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUsers(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    public User[] getUsersByPhone(String phone) throws IOException, RestException {
        checkToken();
        // The phone is encrypted once, before the try, so the retry sends the same ciphertext. The
        // phone argument goes into CryptoHelper.encrypt exactly as given.
        String encryptedPhone = CryptoHelper.encrypt(phone);
        GetUsersByPhoneRequest request = new GetUsersByPhoneRequest(encryptedPhone);
        ContactsService service = getContactsService();
        try {
            return service.getUsersByPhone(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUsersByPhone(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Reads a position through the contacts client, not through the UserPBike client used by the
     * other position methods.
     */
    public UserPBikePosition getLastUserPBikePosition(int userPBikeId) throws IOException, RestException {
        checkToken();
        ContactsService service = getContactsService();
        try {
            return service.getLastUserPBikePosition(mToken, userPBikeId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getLastUserPBikePosition(mToken, userPBikeId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Serial number and pin are wrapped in a LinkUserPbikeRequest nested inside the
     * NewUserBikeRequest, so bike creation and device linking travel in one call.
     */
    public UserBike createUserBike(String name, String photo, String photoName, String wheelDiameter, String model, int statusId,
                                   String serialNumber, String pin) throws IOException, RestException {
        checkToken();
        // Unlike updateUserBike, no usePhoto flag is derived here; photo and photoName go out as
        // given.
        LinkUserPbikeRequest linkUserPBikeRequest = new LinkUserPbikeRequest(serialNumber, pin);
        NewUserBikeRequest request = new NewUserBikeRequest(name, photo, photoName, wheelDiameter, model, statusId, linkUserPBikeRequest);
        UserBikeService service = getUserBikeService();
        try {
            return service.createUserBike(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.createUserBike(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * usePhoto follows the same null-or-empty rule as updateUser. The bike id travels inside the
     * request rather than as a separate argument.
     */
    public UserBike updateUserBike(int userBikeId, String name, String photo, String photoName, String wheelDiameter, String model, int statusId) throws IOException, RestException {
        checkToken();
        int usePhoto = !TextUtils.isEmpty(photo) ? 1 : 0;
        UpdateUserBikeRequest request = new UpdateUserBikeRequest(userBikeId, name, photo, photoName, usePhoto, wheelDiameter, model, statusId);
        UserBikeService service = getUserBikeService();
        try {
            return service.updateUserBike(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.updateUserBike(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    public UserBike[] getUserBikes() throws IOException, RestException {
        checkToken();
        UserBikeService service = getUserBikeService();
        try {
            return service.getUserBikes(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUserBikes(mToken);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Photos come from a call separate from getUserBikes, one bike id at a time.
     */
    public BikePhoto getBikePhoto(int userBikeId) throws IOException, RestException {
        checkToken();
        UserBikeService service = getUserBikeService();
        try {
            return service.getBikePhoto(mToken, userBikeId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getBikePhoto(mToken, userBikeId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * A delete that failed on an expired token is sent again with the new token. Any other error
     * is rethrown without a second attempt.
     */
    public void deleteUserBike(int userBikeId) throws IOException, RestException {
        checkToken();
        UserBikeService service = getUserBikeService();
        try {
            service.deleteUserBike(mToken, userBikeId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.deleteUserBike(mToken, userBikeId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Calls the service's deleteBikeLink for this bike id. Unlike createBikeLink, it sends no
     * serial number or pin.
     */
    public void deleteBikeLink(int userBikeId) throws IOException, RestException {
        checkToken();
        UserBikeService service = getUserBikeService();
        try {
            service.deleteBikeLink(mToken, userBikeId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.deleteBikeLink(mToken, userBikeId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Uses the same nested LinkUserPbikeRequest as createUserBike, wrapped together with the
     * existing bike id in a CreateBikeLinkRequest.
     */
    public UserBike createBikeLink(int userBikeId, String serialNumber, String pin) throws IOException, RestException {
        checkToken();

        LinkUserPbikeRequest linkUserPBikeRequest = new LinkUserPbikeRequest(serialNumber, pin);
        CreateBikeLinkRequest request = new CreateBikeLinkRequest(userBikeId, linkUserPBikeRequest);
        UserBikeService service = getUserBikeService();
        try {
            return service.createBikeLink(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.createBikeLink(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Lists the UserPBike records for the token's user through the UserPBike client.
     */
    public UserPBike[] getUserPBikes() throws IOException, RestException {
        checkToken();
        UserPBikeService service = getUserPBikeService();
        try {
            return service.getUserPBikes(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUserPBikes(mToken);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Sends the serial number and pin as a LinkUserPbikeRequest on its own, with no bike record
     * around it.
     */
    public UserPBike linkDevice(String serialNumber, String pin) throws IOException, RestException {
        checkToken();
        LinkUserPbikeRequest request = new LinkUserPbikeRequest(serialNumber, pin);
        UserPBikeService service = getUserPBikeService();
        try {
            return service.linkDevice(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.linkDevice(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Identified by userPBikeId alone; no pin is sent.
     */
    public void unlinkDevice(int userPBikeId) throws IOException, RestException {
        checkToken();
        UserPBikeService service = getUserPBikeService();
        try {
            service.unlinkDevice(mToken, userPBikeId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.unlinkDevice(mToken, userPBikeId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns UserPBikeAlarmResponse objects, while createUserAlarm returns the UserPBikeAlarm
     * model type.
     */
    public UserPBikeAlarmResponse[] getUserAlarms(int userPBikeId) throws IOException, RestException {
        checkToken();
        UserPBikeService service = getUserPBikeService();
        try {
            return service.getUserAlarms(mToken, userPBikeId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUserAlarms(mToken, userPBikeId);
            } else {
                throw ex;
            }
        }
    }

    public UserPBikeAlarm createUserAlarm(int userPBikeId, String alarmTypeId, int sensitivity, int warningTime, boolean notification, String[] numbers) throws IOException, RestException {
        checkToken();
        // The notification flag goes into the request inverted: false becomes 1 and true becomes
        // 0. Example: notification true with sensitivity 3 and warningTime 30 sends 3, 30 and 0.
        // The numbers array goes out in the same request.
        CreateUserPBikeAlarmRequest request = new CreateUserPBikeAlarmRequest(userPBikeId, alarmTypeId, sensitivity, warningTime, (!notification ? 1 : 0), numbers);
        UserPBikeService service = getUserPBikeService();
        try {
            return service.createUserAlarm(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.createUserAlarm(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    public void updateUserAlarm(int userPBikeId, int userAlarmId, int sensitivity, int warningTime, boolean notification) throws IOException, RestException {
        checkToken();
        // Same inverted notification flag as createUserAlarm: true becomes 0. The request names
        // the alarm alone; no status is handed in, so Status goes out unset (0).
        UpdateUserPBikeAlarmRequest request = new UpdateUserPBikeAlarmRequest(userAlarmId, 0, sensitivity, warningTime, (!notification ? 1 : 0));
        UserPBikeService service = getUserPBikeService();
        try {
            service.updateUserAlarm(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.updateUserAlarm(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Sends the alarm id with the new numbers array and returns the contacts the service gives
     * back.
     */
    public UserPBikeAlarmContact[] updateUserAlarmContacts(int userAlarmId, String[] numbers) throws IOException, RestException {
        checkToken();
        UpdateUserPBikeAlarmContactsRequest request = new UpdateUserPBikeAlarmContactsRequest(userAlarmId, numbers);
        UserPBikeService service = getUserPBikeService();
        try {
            return service.updateUserAlarmContacts(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.updateUserAlarmContacts(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Passes the warning time to the service as a direct argument, with no request object.
     */
    public void updateWarningTime(int userPBikeId, int warningTime) throws IOException, RestException {
        checkToken();
        UserPBikeService service = getUserPBikeService();
        try {
            service.updateWarningTime(mToken, userPBikeId, warningTime);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.updateWarningTime(mToken, userPBikeId, warningTime);
            } else {
                throw ex;
            }
        }
    }

    /**
     * page and take are forwarded as given. Note the order differs from getUserNotifications,
     * which takes take before page.
     */
    public UserPBikePosition[] getPBikePositions(int userPBikeId, int page, int take) throws IOException, RestException {
        checkToken();
        UserPBikeService service = getUserPBikeService();
        try {
            return service.getPBikePositions(mToken, userPBikeId, page, take);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikePositions(mToken, userPBikeId, page, take);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Delegates with data set to null, so token handling and the retry happen in the
     * three-argument form.
     */
    public void sendCommand(int userPBikeId, String command) throws IOException, RestException {
        sendCommand(userPBikeId, command, null);
    }

    public void sendCommand(int userPBikeId, String command, String data) throws IOException, RestException {
        checkToken();
        // The command and its optional data travel together. A retry after renewal sends the same
        // command a second time.
        UserPBikeCommandRequest request = new UserPBikeCommandRequest(userPBikeId, command, data);
        UserPBikeService service = getUserPBikeService();
        try {
            service.sendCommand(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.sendCommand(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * locationType is an int code forwarded unchanged. None of the coordinates, speed or accuracy
     * is range-checked here.
     */
    public UserPBikePosition setDevicePosition(int userPBikeId, double latitude, double longitude, double altitude,
                                               double speed, double accuracy, int locationType) throws IOException, RestException {
        checkToken();
        SetUserPBikePositionRequest request = new SetUserPBikePositionRequest(userPBikeId, latitude, longitude, altitude,
                speed, accuracy, locationType);
        UserPBikeService service = getUserPBikeService();
        try {
            return service.setDevicePosition(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.setDevicePosition(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Works like getPBikePositions, with lastPositionId passed as an extra argument to the same
     * client.
     */
    public UserPBikePosition[] getPBikePositionsSince(int userPBikeId, int lastPositionId, int page, int take) throws IOException, RestException {
        checkToken();
        UserPBikeService service = getUserPBikeService();
        try {
            return service.getPBikePositionsSince(mToken, userPBikeId, lastPositionId, page, take);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikePositionsSince(mToken, userPBikeId, lastPositionId, page, take);
            } else {
                throw ex;
            }
        }
    }

    /**
     * pBike must be non-null. Its getters are read before the try, so a null argument throws
     * NullPointerException before any network call.
     */
    public PBike updatePBike(PBike pBike) throws IOException, RestException {
        checkToken();
        // Copies eleven fields out of the model into the request; any field of PBike not read here
        // is not sent.
        UpdatePBikeRequest request = new UpdatePBikeRequest(pBike.getId(), pBike.getSwVersion(), pBike.getHwVersion(),
                pBike.getBtStackVersion(), pBike.getBtStackSubVersion(), pBike.getBatteryLevel(), pBike.getAddress(),
                pBike.getModeId(), pBike.getStatusId(), pBike.getTypeId(), pBike.getFlagId());
        PBikeService service = getPBikeService();
        try {
            return service.updatePBike(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.updatePBike(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Modes, types and flags, in this method and the next two, are fetched the same way with only
     * the token.
     */
    public PBikeMode[] getPBikeModes() throws IOException, RestException {
        checkToken();
        PBikeService service = getPBikeService();
        try {
            return service.getPBikeModes(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikeModes(mToken);
            } else {
                throw ex;
            }
        }
    }

    public PBikeType[] getPBikeTypes() throws IOException, RestException {
        checkToken();
        PBikeService service = getPBikeService();
        try {
            return service.getPBikeTypes(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikeTypes(mToken);
            } else {
                throw ex;
            }
        }
    }

    public PBikeFlag[] getPBikeFlags() throws IOException, RestException {
        checkToken();
        PBikeService service = getPBikeService();
        try {
            return service.getPBikeFlags(mToken);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikeFlags(mToken);
            } else {
                throw ex;
            }
        }
    }

    /**
     * The language string is forwarded with the token and is not checked here.
     */
    public FirmwareVersionResponse getPBikeLatestFirmwareVersion(String language) throws IOException, RestException {
        checkToken();
        PBikeService service = getPBikeService();
        try {
            return service.getPBikeLatestFirmwareVersion(mToken, language);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikeLatestFirmwareVersion(mToken, language);
            } else {
                throw ex;
            }
        }
    }

    /**
     * The version string is passed as is, and the result comes back as a BlobResponse.
     */
    public BlobResponse getPBikeFirmware(String version) throws IOException, RestException {
        checkToken();
        PBikeService service = getPBikeService();
        try {
            return service.getPBikeFirmware(mToken, version);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getPBikeFirmware(mToken,version);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Dates are plain strings with no parsing or format checking here. take and page are forwarded
     * unchanged.
     */
    public UserNotification[] getUserNotifications(String startDate, String endDate, int take, int page) throws IOException, RestException {
        checkToken();
        GetUserNotificationRequest request = new GetUserNotificationRequest(startDate, endDate, take, page);
        NotificationService service = getNotificationService();
        try {
            return service.getUserNotifications(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.getUserNotifications(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Sends the notification id with the given date string.
     */
    public void setUserNotificationReaded(int id, String dateReaded) throws IOException, RestException {
        checkToken();
        SetUserNotificationReadedRequest request = new SetUserNotificationReadedRequest(id, dateReaded);
        NotificationService service = getNotificationService();
        try {
            service.setUserNotificationReaded(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.setUserNotificationReaded(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Same pattern as setUserNotificationReaded, with a cancel date in place of the read date.
     */
    public void setUserNotificationCancel(int id, String dateCanceled) throws IOException, RestException {
        checkToken();
        SetUserNotificationCancelRequest request = new SetUserNotificationCancelRequest(id, dateCanceled);
        NotificationService service = getNotificationService();
        try {
            service.setUserNotificationCancel(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.setUserNotificationCancel(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Creates a notification for the given UserPBike and alarm and returns it. A retry after expiry
     * may send it twice.
     */
    public UserNotification sendUserNotification(int userPBikeId, int userPBikeAlarmId) throws IOException, RestException {
        checkToken();
        SendUserNotificationRequest request = new SendUserNotificationRequest(userPBikeId, userPBikeAlarmId);
        NotificationService service = getNotificationService();
        try {
            return service.sendUserNotification(mToken, request);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.sendUserNotification(mToken, request);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Deletes by notification id, with the same single retry on an expired token.
     */
    public void deleteUserNotification(int userNotificationId) throws IOException, RestException {
        checkToken();
        NotificationService service = getNotificationService();
        try {
            service.deleteUserNotification(mToken, userNotificationId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                service.deleteUserNotification(mToken, userNotificationId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * userId is sent explicitly alongside the token. A retry after renewal submits the code a
     * second time.
     */
    public PBikeSubscriptionData redeemCode(String code, String userId) throws IOException, RestException {
        checkToken();
        DataSubscriptionService service = getDataSubscriptionService();
        try {
            return service.redeemCode(mToken, code, userId);
        } catch (RestException ex) {
            if (isTokenException(ex)) {
                renewToken();
                return service.redeemCode(mToken, code, userId);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Each getter builds a new client bound to mUrl and caches nothing, so every public method
     * creates its own client.
     */
    private AccountService getAccountService() {
        return new AccountService(mUrl);
    }

    private UserBikeService getUserBikeService() {
        return new UserBikeService(mUrl);
    }

    private UserPBikeService getUserPBikeService() {
        return new UserPBikeService(mUrl);
    }

    private PBikeService getPBikeService() {
        return new PBikeService(mUrl);
    }

    private NotificationService getNotificationService() {
        return new NotificationService(mUrl);
    }

    private ContactsService getContactsService() {
        return new ContactsService(mUrl);
    }

    private DataSubscriptionService getDataSubscriptionService() {
        return new DataSubscriptionService(mUrl);
    }

    /**
     * Calls auth with Global._DeviceId as the client URI and the stored login and password, then
     * replaces mToken. mCredentials must be non-null, or this throws NullPointerException. If auth
     * throws, mToken keeps its previous value.
     */
    private void renewToken() throws IOException, RestException {
        mToken = auth(Global._DeviceId, mCredentials.getLogin(), mCredentials.getPassword());
    }

    /**
     * Tests the error message for the substring "token has expired", which is case-sensitive. A
     * null error response or a null message returns false, so those errors are rethrown rather
     * than retried.
     */
    private boolean isTokenException(RestException ex) {
        if (ex.getErrorResponse() != null && ex.getErrorResponse().getMessage() != null) {
            return ex.getErrorResponse().getMessage().contains("token has expired");
        } else {
            return false;
        }
    }

    /**
     * Runs at the start of each protected method. Null and "" both trigger renewal, while a
     * non-empty token is used as is until the server reports that it has expired.
     */
    private void checkToken() throws IOException, RestException {
        if (TextUtils.isEmpty(mToken)) {
            renewToken();
        }
    }

    /**
     * Base URL handed to every service client, set once in the constructor.
     */
    String mUrl;
    /**
     * Session token sent with each protected call. It is null until login or renewToken, and is
     * replaced on every renewal.
     */
    String mToken;
    /**
     * Login and password read by renewToken and relogin. They are set by login after it succeeds,
     * or by setCredentials.
     */
    Credentials mCredentials;
}
