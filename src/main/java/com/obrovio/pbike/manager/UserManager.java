package com.obrovio.pbike.manager;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.CryptoHelper;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.model.account.ContactPhoto;

import java.io.File;
import java.io.IOException;

/**
 * Account tasks outside the login: recovering the password and the photos of the user's contacts.
 * Contact photos are saved under the app's data directory, named by user id, like the bike photos.
 */
public class UserManager {

    private Context mContext;

    /**
     * Obtiene una instancia de la clase.
     *
     * @param context Contexto de ejecución.
     * @return Nueva instancia del UserManager.
     */
    public static UserManager getInstance(Context context) {
        return new UserManager(context);
    }

    private UserManager(Context context) {
        mContext = context;
    }

    /**
     * Pide al servicio que envíe al usuario el código para renovar su contraseña.
     *
     * @param user Login del usuario.
     * @throws IOException
     * @throws RestException
     */
    public void requestPasswordCode(String user) throws IOException, RestException {
        Global.getServiceManager().sendPasswordCode(user);
    }

    /**
     * Cambia la contraseña del usuario con el código recibido. The new password is sent encrypted,
     * in the same form as the login sends it.
     *
     * @param user     Login del usuario.
     * @param code     Código recibido.
     * @param password Nueva contraseña.
     * @throws IOException
     * @throws RestException
     */
    public void renewPassword(String user, String code, String password) throws IOException, RestException {
        Global.getServiceManager().renewPassword(user, code, CryptoHelper.encrypt(password));
    }

    /**
     * Descarga la foto de un contacto y la guarda en un File con el id del usuario como nombre.
     *
     * @param userId Identificador del contacto.
     * @return Path del File en donde se almacenó la foto, o "" si no tiene foto.
     * @throws IOException
     * @throws RestException
     */
    public String downloadAndStoreContactPhoto(String userId) throws IOException, RestException {
        ContactPhoto contactPhoto = Global.getServiceManager().getContactPhoto(userId);
        if (contactPhoto == null || TextUtils.isEmpty(contactPhoto.getPhoto())) {
            FileHelper.deleteFile(mContext, userId);
            return "";
        }
        File file = FileHelper.savePhoto(mContext, contactPhoto.getPhoto(), userId);
        return file != null ? file.getPath() : "";
    }
}
