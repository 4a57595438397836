package com.obrovio.pbike.manager;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.pbike.apirest.RestException;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.FileHelper;
import com.obrovio.pbike.model.bike.BikePhoto;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.UserPBike;

import java.io.File;
import java.io.IOException;

/**
 * Combines the REST bike service, the local database and the stored photo files. Photos are saved
 * under the app's files directory, named by bike id.
 */
public class BikeManager {

    private Context mContext;

    /**
     * Método a manera de "factory method" para obtener una instancia del BikeManager.
     *
     * @param context Instancia del Context desde donde se invoca el método.
     * @return Nueva instancia del BikeManager.
     */
    // -------------------------------------------------------------------
    public static BikeManager getInstance( Context context ) {
        // Not a singleton: each call returns a new instance.
        return new BikeManager( context );
    }

    private BikeManager( Context context ) {
        mContext = context;
    }

    /**
     * Método que realiza el proceso de descargar las bikes del servicio y luego guardar los registros en base de datos.
     *
     * @return Arreglo UserBike[] con las bikes descargadas desde el servicio.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserBike[] downloadAnStoreBikes()
            throws IOException, RestException {
        // Stores the bikes without downloading photos.
        UserBike[] userBikes = downloadBikes();
        saveBikes( userBikes );
        return userBikes;
    }

    /**
     * Método con el que se obtiene el listado de bikes del servicio y luego se descargan y almacenan en File las fotos de las bikes
     * que aún no tienen foto guardada. Las bikes se guardan en base de datos.
     *
     * @return Arreglo UserBike[] con las fotos descargadas y guardadas en BD.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserBike[] downloadAndStoreBikesWithPhoto() throws IOException, RestException {
        // A null or empty list skips the photo step but still goes to saveBikes.
        UserBike[] bikes = Global.getServiceManager().getUserBikes();
        if( bikes != null && bikes.length > 0 ) {
            BikePhoto bikePhoto;
            File bikeFile;
            for( int i = 0; i < bikes.length; i++ ) {
                String id = String.valueOf( bikes[i].getId() );
                // An existing file is treated as a cached photo and reused without checking
                // whether it changed on the server.
                bikeFile = new File( FileHelper.getAppDataDir( mContext ), id );
                if( !bikeFile.exists() ) {
                    // One request per bike that has no cached photo. Any IOException stops the
                    // loop before saveBikes runs.
                    bikePhoto = downloadBikePhoto( bikes[i].getId() );
                    if( bikePhoto == null || TextUtils.isEmpty( bikePhoto.getPhoto() ) ) {
                        // An empty photo removes any stale file, so the bike is left with no photo
                        // path.
                        FileHelper.deleteFile( mContext, id );
                    } else {
                        File file = FileHelper.savePhoto( mContext, bikePhoto.getPhoto(), id );
                        if( file != null ) {
                            bikes[i].setPhotoPath( file.getPath() );
                        }
                    }
                } else {
                    bikes[i].setPhotoPath( bikeFile.getPath() );
                }
            }
        }
        saveBikes( bikes );
        return bikes;
    }

    /**
     * Método usado para obtener la lista de bikes disponibles para el usuario en el servicio REST.
     *
     * @return Arreglo UserBike[] con el listado de las UserBike recibidas desde el servicio.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserBike[] downloadBikes() throws IOException, RestException {
        return Global.getServiceManager().getUserBikes();
    }

    /**
     * Método que realiza una llamada al servicio REST para bajar la foto de una bike.
     *
     * @param bikeId Integer con el identificador de la bike con el que se está trabajando.
     * @return Instancia del BikePhoto con la información recibida desde el servicio.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public BikePhoto downloadBikePhoto( int bikeId ) throws IOException, RestException {
        return Global.getServiceManager().getBikePhoto( bikeId );
    }

    /**
     * Método usado para descargar la foto de una bike desde el servicio y almacenar en una ruta de File la misma.
     * Después de haberla guardado, se almacena la propiedad PhotoPath en BD para poder ser utilizada luego.
     *
     * @param bikeId Identificador de la Bike.
     * @return Path del File en donde se almacenó la foto, o "" si no se encontró.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public String downloadAndStoreBikePhoto(int bikeId) throws IOException, RestException {
        // Unlike the bulk method, this always downloads again and overwrites the cached file.
        UserBike bike = getBike( bikeId );
        if( bike != null ) {
            BikePhoto bikePhoto = downloadBikePhoto( bikeId );
            // The path is cleared first, so it stays empty when the save fails or no photo exists.
            bike.setPhotoPath( "" );
            String id = String.valueOf( bikeId );
            if( bikePhoto == null || TextUtils.isEmpty( bikePhoto.getPhoto() ) ) {
                FileHelper.deleteFile( mContext, id );
            } else {
                File file = FileHelper.savePhoto( mContext, bikePhoto.getPhoto(), id );
                if( file != null ) {
                    bike.setPhotoPath( file.getPath() );
                }
            }
            saveBike( bike );
            return bike.getPhotoPath();
        }
        // Returns "" both for an unknown bike and for a bike with no photo.
        return "";
    }

    /**
     * Método usado para obtener las Bikes registradas en la BD.
     */
    // -------------------------------------------------------------------
    public UserBike[] getBikes() {
        return getBikesCompleted();
    }

    /**
     * Método usado para obtener ls bikes en BD con la información completa disponible.
     *
     * @return Arreglo de tipo UserBike[] con todas la bikes en BD.
     */
    // -------------------------------------------------------------------
    public UserBike[] getBikesCompleted() {
        DatabaseManager databaseManager = Global.getDatabaseManager( mContext );
        UserBike[] bikes = databaseManager.getUserBikes();
        if( bikes != null && bikes.length > 0 ) {
            for( UserBike bike : bikes ) {
                // -1 means the bike has no linked UserPBike. deleteBikeLink sets this value.
                if( bike.getUserPBikeId() != -1 ) {
                    // Assumes the linked UserPBike row exists, since the result is used without a
                    // null check.
                    UserPBike userPBike = databaseManager.getUserPBike( bike.getUserPBikeId() );

                    userPBike.setPosition( databaseManager.getLastUserPBikePositionByUserPBikeId( userPBike.getId() ));
                    userPBike.setPbike( databaseManager.getPBike( userPBike.getCcid() ));

                    bike.setUserPbike( userPBike );
                }
            }
        }
        return bikes;
    }

    /**
     * Método usado para obtener una bike. Éste método devuelve únicamente lo básico de la bike solicitada.
     * No se incluye el UserPBike asociado, u otros detalles como la posición.
     *
     * @param bikeId Identificador de la bike que se desea obtener.
     * @return Bike solicitada o null en caso no exista.
     */
    // -------------------------------------------------------------------
    public UserBike getBike( int bikeId ) {
        return Global.getDatabaseManager( mContext ).getUserBike( bikeId );
    }

    /**
     * Método que obtiene una bike a partir del bikeId con toda su información. Si está vinculada a un UserPBike,
     * también se incluye el PBike y la última posición del UserPBike.
     *
     * @param bikeId Identificador de la bike solicitada.
     * @return Bike con toda su información.
     */
    // -------------------------------------------------------------------
    public UserBike getFullBike( int bikeId ) {
        // Builds the same object graph as getBikesCompleted, for a single bike, through the other
        // managers.
        UserBike bike = getBike( bikeId );
        if( bike != null ) {
            UserPBike pbike = UserPBikeManager.getInstance( mContext ).getUserPBike( bike.getUserPBikeId() );
            if( pbike != null ) {
                pbike.setPbike( PBikeManager.getInstance( mContext ).getPBike( pbike.getCcid()) );
                pbike.setPosition( UserPBikeManager.getInstance( mContext ).getLastPosition(pbike.getId()) );
            }
            // Runs even when pbike is null, so an unlinked bike has its UserPbike cleared.
            bike.setUserPbike( pbike );
        }
        return bike;
    }

    /**
     * Método utilitario para almacenar un arreglo de bikes en BD.
     *
     * @param bikes Arreglo de bikes a almacenar.
     */
    // -------------------------------------------------------------------
    public void saveBikes( UserBike[] bikes ) {
        saveBikesCompleted( bikes );
    }

    /**
     * Método usado para almacenar bikes con toda su información en BD.
     *
     * @param bikes Arreglo de bikes a almacenar.
     */
    // -------------------------------------------------------------------
    public void saveBikesCompleted( UserBike[] bikes ) {
        DatabaseManager databaseManager = Global.getDatabaseManager( mContext );
        // The bikes are inserted before their related rows. insertUserBikes receives the array
        // even when it is null.
        databaseManager.insertUserBikes( bikes );
        if( bikes != null && bikes.length > 0 ) {
            for( UserBike bike : bikes ) {
                if( bike.getUserPbike() != null ) {
                    databaseManager.insertUserPBike( bike.getUserPbike() );
                    // The position and PBike are passed through without null checks, so the
                    // database layer must accept null.
                    databaseManager.insertUserPBikePosition( bike.getUserPbike().getPosition() );
                    databaseManager.insertPBike( bike.getUserPbike().getPbike() );
                    // A subscription is stored only when a PBike is attached.
                    if (bike.getUserPbike().getPbike() != null) {
                        databaseManager.insertSubscription( bike.getUserPbike().getPbike().getLastSubscriptionData() );
                    }
                }
            }
        }
    }

    /**
     * Método usado para almacenar una bike en BD con toda su información.
     *
     * @param bike com.obrovio.pbike.model.bike.UserBike con la bike a guardar en BD.
     */
    // -------------------------------------------------------------------
    public void saveBike( UserBike bike ) {
        // Wraps the bike in an array so that single and bulk saves follow one path.
        saveBikes( new UserBike[]{ bike } );
    }

    /**
     * Método que obtiene una UserBike desde la BD, recuperándola mediante el id del UserPBike que se tiene
     * como link de una bike.
     *
     * @param userPBikeId Id del UserPBike que se tiene de link.
     * @return BIke a la que se le tiene link, a través del UserPBike que se tenga.
     */
    // -------------------------------------------------------------------
    public UserBike getBikeByUserPBikeId( int userPBikeId ) {
        return Global.getDatabaseManager( mContext ).getUserBikeByUserPBikeId(userPBikeId);
    }

    /**
     * Método usado para obtener una bike que está vinculada a un PBike a través de su ccid.
     *
     * @param pbikeImei Identificador del PBike con el que se tiene vinculado la bike.
     * @return Bike encontrada con el PBike que se busca vinculado.
     */
    // -------------------------------------------------------------------
    public UserBike getBikeByPBikeCcid( String pbikeImei ) {
        return Global.getDatabaseManager( mContext ).getUserBikeByUserPBikeCcid( pbikeImei );
    }

    /**
     * Método usado para borrar una bike del servicio y de la base de datos local.
     *
     * @param id ID de la bike a borrar.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public void deleteBike( int id ) throws IOException, RestException {
        // The server is called first. If it throws, the local row is kept, so the two stay
        // consistent.
        Global.getServiceManager().deleteUserBike( id );
        Global.getDatabaseManager( mContext ).deleteUserBike( id );
    }

    /**
     * Método que desliga el UserPBike que se tiene vinculado a una bike específica.
     *
     * @param id Identificador de la bike que se desvincula del UserPBike.
     * @return Instancia ya actualizada de bike y guardada en BD.
     * @throws IOException
     * @throws RestException
     */
    // -------------------------------------------------------------------
    public UserBike deleteBikeLink( int id ) throws IOException, RestException {
        // Unlinks on the server first, then mirrors the change locally with -1 meaning no link.
        Global.getServiceManager().deleteBikeLink( id );

        // Actualizar información en BD para reflejar la desvinculación de la bike con el PBike.
        UserBike bike = getBike( id );
        // Throws NullPointerException if the bike is not in the local database.
        bike.setUserPBikeId( -1 );
        bike.setUserPbike( null );
        saveBike( bike );

        return bike;
    }
}
