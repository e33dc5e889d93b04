/*
 * Defines a cross-process contract of playback commands and queries, plus the Binder code that
 * carries each call between processes. A client gets an implementation through Stub.asInterface.
 * In the same process it receives the service object itself and calls it directly. Otherwise it
 * gets a Proxy that writes the interface token and the arguments into a Parcel, sends them under a
 * numeric code and blocks for the reply. On the service side, Stub.onTransact checks the token,
 * reads the arguments in the Proxy's write order, calls the subclass's method and writes a
 * no-exception header followed by any result.
 */
package com.evbevia.etmusicplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evbevia.etmusicplayer.helpers.TrackInfo;

/**
 * Every method declares RemoteException because a call through Proxy can fail in transport; a
 * direct same-process call through a Stub subclass throws it only if the implementation does.
 */
public interface IBoBoService extends IInterface {

  /**
   * The string is sent with writeString and read with readString, so a null playlist arrives at
   * the service as null.
   */
  void loadPlaylist(String playlist) throws RemoteException;

  /**
   * Arguments go on the wire in the order ids, position, sourceId, sourceType. The array is
   * length-prefixed, and a null array is written with length -1, so it arrives as null.
   */
  void insertQueue(long[] ids, int position, long sourceId, int sourceType) throws RemoteException;

  /**
   * Carries no arguments and no result, but the caller still blocks until the service has run it,
   * because the Proxy sends every call with flags 0.
   */
  void play() throws RemoteException;

  void pause() throws RemoteException;

  void stop() throws RemoteException;
  
  /**
   * Sent as an int, 1 for true and 0 for false; the Stub treats any nonzero value as true.
   */
  void setShuffle(boolean shuffle) throws RemoteException;

  void seekToStart() throws RemoteException;

  /**
   * Uses the same four-field layout as insertQueue, so only the transaction code tells the two
   * calls apart.
   */
  void replaceQueue(long[] ids, int position, long sourceId, int sourceType) throws RemoteException;

  /**
   * The mode is an int passed through unchanged; the Binder code on both sides does no range
   * check.
   */
  void setRepeatMode(int repeatMode) throws RemoteException;

  /**
   * Takes a queue position as an int, whereas removeById sends a long id.
   */
  void removeFromQueue(int position) throws RemoteException;

  void playAt(int position) throws RemoteException;

  /**
   * source is written before target and the Stub reads them in that order; for swapItems(2, 5) the
   * service receives source 2 and target 5.
   */
  void swapItems(int source, int target) throws RemoteException;

  /**
   * Sent under the OPEN_QUEUE code.
   */
  void clearQueue() throws RemoteException;
  
  void shutdown() throws RemoteException;

  /**
   * Travels as an int, 1 or 0, and is turned back into a boolean by comparing with zero.
   */
  boolean isPlaying() throws RemoteException;

  /**
   * The reply holds a length-prefixed long array; a null array from the service reaches the client
   * as null, not as an empty array.
   */
  long[] getQueueIds() throws RemoteException;

  /**
   * Sends an int position and reads back a long.
   */
  long getItemId(int position) throws RemoteException;

  int getQueueLength() throws RemoteException;

  int getCurrentIndex() throws RemoteException;

  /**
   * Sent under the ISTREAMING code.
   */
  int getPlaybackState() throws RemoteException;

  long getDuration() throws RemoteException;

  long getPosition() throws RemoteException;

  long getBufferedPosition() throws RemoteException;
  
  /**
   * Takes a long id, unlike getItemId, which takes an int position.
   */
  long getItemDuration(long id) throws RemoteException;

  void seekTo(long position) throws RemoteException;

  /**
   * The reply puts a presence marker before the object: 0 means the service returned null and the
   * client gets null, while 1 means TrackInfo fields follow.
   */
  TrackInfo getCurrentTrack() throws RemoteException;

  /**
   * Sends the int index first, then uses the same null-marker reply as getCurrentTrack.
   */
  TrackInfo getTrackInfo(int index) throws RemoteException;

  long getAlbumId() throws RemoteException;

  long getArtistId() throws RemoteException;

  long getPlaylistId() throws RemoteException;

  long getSongId() throws RemoteException;

  String getTitle() throws RemoteException;

  String getArtist() throws RemoteException;

  String getAlbum() throws RemoteException;

  String getPath() throws RemoteException;

  int getTrackRating(int index) throws RemoteException;

  int getVolume() throws RemoteException;

  /**
   * Sent under the SHOWEQUALIZER code; the int array is length-prefixed, so null on the service
   * side stays null for the client.
   */
  int[] getEqualizerBands() throws RemoteException;

  /**
   * indexStart is written and read before offset.
   */
  int getNextIndex(int indexStart, int offset) throws RemoteException;

  int getAudioSessionId() throws RemoteException;

  /**
   * Sends a long id and reads back an int.
   */
  int indexOfId(long id) throws RemoteException;

  /**
   * id travels as a long, then CALLER_ID as an int; the answer returns as an int, and any nonzero
   * value reads as true.
   */
  boolean isInQueue(long id, int CALLER_ID) throws RemoteException;

  int getShuffleMode() throws RemoteException;

  int getRepeatMode() throws RemoteException;

  /**
   * Encoded as 1 or 0, like setShuffle.
   */
  void setCrossfade(boolean crossfade) throws RemoteException;

  /**
   * skipToNext and skipToPrevious travel under the NEXTTOPLAY and PREVTOPLAY codes.
   */
  void skipToNext() throws RemoteException;

  void skipToPrevious() throws RemoteException;

  void removeById(long id) throws RemoteException;

  void toggleShuffle() throws RemoteException;

  void toggleRepeat() throws RemoteException;

  /**
   * The speed is written with writeFloat and read back with readFloat, so the same 32-bit value
   * reaches the service.
   */
  void setSpeed(float speed) throws RemoteException;
  

  /**
   * Base for the service side: a subclass supplies the method bodies, and the Binder framework
   * delivers incoming calls to onTransact, which unpacks them. Because the Stub is itself the
   * Binder, a client in the same process can reach the implementation without any Parcel work.
   */
  abstract class Stub extends Binder implements IBoBoService {
    /**
     * The interface token is written at the head of every Proxy request and checked by
     * enforceInterface. The constructor also uses it as the key for queryLocalInterface, so these
     * uses must name the same string.
     */
    private static final String DESCRIPTOR = "com.evbevia.etmusicplayer.IBoBoService";
    
    /**
     * Transaction codes name each call on the wire, and Proxy and onTransact share them. They
     * start at 1, the value of IBinder.FIRST_CALL_TRANSACTION. Because they are switch labels, two
     * constants with the same value would not compile.
     */
    static final int LOAD_PLAYLIST = 1;
    static final int INSERTQUEUE = 2;
    static final int PLAY = 3;
    static final int PAUSE = 4;
    static final int STOP = 5;
    static final int SHUFFLE = 6;
    static final int SEEK_START = 7;
    static final int REPLACEQUEUE = 8;
    static final int REPEATMODE = 9;
    static final int REMOVE  = 10;
    static final int PLAY_AT = 11;
    static final int SWAP = 12;
    /**
     * Carries clearQueue calls.
     */
    static final int OPEN_QUEUE = 13;
    static final int SHUTDOWN = 14;
    static final int ISPLAYING = 15;
    static final int QUEUEID = 16;
    static final int ITEMID = 17;
    static final int QUEUE_LENGTH = 18;
    static final int CURRENTINDEX = 19;
    static final int TRACKRATING = 20;
    /**
     * Carries getPlaybackState calls.
     */
    static final int ISTREAMING = 21;
    /**
     * Carries getEqualizerBands calls.
     */
    static final int SHOWEQUALIZER = 22;
    static final int DURATION = 23;
    static final int POSITION = 24;
    static final int ITEM_DURATION = 25;
    static final int SEEK = 26;
    static final int BUFFER_POSITION = 27;
    /**
     * Carries getCurrentTrack, while GET_TRACK_INFO carries the index-based getTrackInfo.
     */
    static final int TRACKINFO = 28;
    static final int GET_TRACK_INFO = 29;
    static final int ALBUMID = 30;
    static final int ARTISTID = 31;
    static final int PLAYLISTID = 32;
    static final int SONGID = 33;
    static final int TITLE = 34;
    static final int ARTIST = 35;
    static final int ALBUM = 36;
    static final int PATH = 37;
    static final int VOLUME = 38;
    static final int NEXTINDEX = 39;
    static final int INDEX_OF_ID = 40;
    static final int ISINQUEUE = 41;
    static final int AUDIOSESSIONID = 42;
    static final int GETSHUFFLE = 43;
    static final int GETREPEAT = 44;
    static final int SETCROSSFADE = 45;
    /**
     * NEXTTOPLAY and PREVTOPLAY carry skipToNext and skipToPrevious.
     */
    static final int NEXTTOPLAY = 46;
    static final int PREVTOPLAY = 47;
    static final int REMOVEBYID = 48;
    static final int TOGGLESHUFFLE = 49;
    static final int TOGGLEREPEAT = 50;
    static final int SETSPEED = 51;

    /**
     * Registering the object under DESCRIPTOR lets queryLocalInterface find it later, which is how
     * asInterface avoids marshalling within one process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Turns a binder, such as one from a service connection, into a usable interface. Null in
     * gives null out. A binder from this process registered under DESCRIPTOR is returned as the
     * implementation itself. Anything else, including a binder from another process, is wrapped in
     * a new Proxy on each call.
     */
    public static IBoBoService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      // The instanceof test keeps the cast from failing if some other interface object was
      // registered under the same descriptor.
      if (iInterface != null && iInterface instanceof IBoBoService) {
        return (IBoBoService)iInterface;
      }
      // A new Proxy is built on every call, so two results for one binder are different objects;
      // their asBinder() values are the same binder.
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      // The Stub is its own binder, so local callers and the framework deal with one object.
      return this;
    }

    /**
     * Runs on the receiving side for each incoming call. Every case checks the token, reads
     * arguments in exactly the order the matching Proxy method wrote them, calls the
     * implementation, then writes the no-exception header before any result. If the implementation
     * throws, the header is never written and the exception leaves onTransact for the Binder
     * framework to handle.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply,
      int flags) throws RemoteException {

      switch (code) {

        // Answers the framework's descriptor query without enforceInterface, since this
        // transaction carries no token.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;

        case PLAY:
          // enforceInterface throws a SecurityException when the token at the head of the parcel
          // is not DESCRIPTOR, so a mismatched caller never reaches play.
          data.enforceInterface(DESCRIPTOR);
          this.play();
          // The Proxy calls readException before reading anything else, so this header must come
          // first in every reply, void calls included.
          reply.writeNoException();
          return true;

        case PAUSE:
          data.enforceInterface(DESCRIPTOR);
          this.pause();
          reply.writeNoException();
          return true;

        case STOP:
          data.enforceInterface(DESCRIPTOR);
          this.stop();
          reply.writeNoException();
          return true;
          
        case SHUFFLE:
          data.enforceInterface(DESCRIPTOR);
          // Any nonzero int counts as true, matching the 1 or 0 the Proxy writes.
          this.setShuffle(data.readInt() != 0);
          reply.writeNoException();
          return true;

        case SEEK_START:
          data.enforceInterface(DESCRIPTOR);
          this.seekToStart();
          reply.writeNoException();
          return true;

        case REPEATMODE:
          data.enforceInterface(DESCRIPTOR);
          this.setRepeatMode(data.readInt());
          reply.writeNoException();
          return true;

        case PLAY_AT:
          data.enforceInterface(DESCRIPTOR);
          this.playAt(data.readInt());
          reply.writeNoException();
          return true;
          
        case REMOVE:
          data.enforceInterface(DESCRIPTOR);
          this.removeFromQueue(data.readInt());
          reply.writeNoException();
          return true;

        // Dispatches to clearQueue.
        case OPEN_QUEUE:
          data.enforceInterface(DESCRIPTOR);
          this.clearQueue();
          reply.writeNoException();
          return true;

        case SWAP:
          data.enforceInterface(DESCRIPTOR);
          // Java evaluates the two reads left to right, so the first int becomes source and the
          // second target, mirroring the Proxy's write order.
          this.swapItems(data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
          
        case INSERTQUEUE:
          data.enforceInterface(DESCRIPTOR);
          // The reads follow the Proxy's write order of array, position, sourceId, sourceType;
          // moving any read would shift every later value into the wrong parameter.
          this.insertQueue(data.createLongArray(), data.readInt(),
              data.readLong(), data.readInt());
          reply.writeNoException();
          return true;

        case REPLACEQUEUE:
          data.enforceInterface(DESCRIPTOR);
          // Same layout as INSERTQUEUE, dispatched to replaceQueue.
          this.replaceQueue(data.createLongArray(), data.readInt(),
              data.readLong(), data.readInt());
          reply.writeNoException();
          return true;

        case SHUTDOWN:
          data.enforceInterface(DESCRIPTOR);
          this.shutdown();
          reply.writeNoException();
          return true;

        case LOAD_PLAYLIST:
          data.enforceInterface(DESCRIPTOR);
          this.loadPlaylist(data.readString());
          reply.writeNoException();
          return true;
          
        case ISPLAYING:
          data.enforceInterface(DESCRIPTOR);
          boolean playing = this.isPlaying();
          reply.writeNoException();
          // The boolean goes back as 1 or 0, and the Proxy decodes it by comparing with zero.
          reply.writeInt(playing ? 1 : 0);
          return true;

        case QUEUEID:
          data.enforceInterface(DESCRIPTOR);
          long[] ids = this.getQueueIds();
          reply.writeNoException();
          // writeLongArray puts the length first, or -1 for null, which is the form
          // createLongArray expects on the Proxy side.
          reply.writeLongArray(ids);
          return true;

        case ITEMID:
          data.enforceInterface(DESCRIPTOR);
          long itemId = this.getItemId(data.readInt());
          reply.writeNoException();
          reply.writeLong(itemId);
          return true;

        case QUEUE_LENGTH:
          data.enforceInterface(DESCRIPTOR);
          int length = this.getQueueLength();
          reply.writeNoException();
          reply.writeInt(length);
          return true;

        case CURRENTINDEX:
          data.enforceInterface(DESCRIPTOR);
          int index = this.getCurrentIndex();
          reply.writeNoException();
          reply.writeInt(index);
          return true;
                    
        case TRACKRATING:
            data.enforceInterface(DESCRIPTOR);
            int rating = this.getTrackRating(data.readInt());
            reply.writeNoException();
            reply.writeInt(rating);
            return true;

        // Dispatches to getPlaybackState.
        case ISTREAMING:
          data.enforceInterface(DESCRIPTOR);
          int state = this.getPlaybackState();
          reply.writeNoException();
          reply.writeInt(state);
          return true;

        case SHOWEQUALIZER:
          data.enforceInterface(DESCRIPTOR);
          // Dispatches to getEqualizerBands; writeIntArray sends the length first, or -1 when the
          // array is null.
          int[] equalizerBand = this.getEqualizerBands();
          reply.writeNoException();
          reply.writeIntArray(equalizerBand);
          return true;

        case DURATION:
          data.enforceInterface(DESCRIPTOR);
          long duration = this.getDuration();
          reply.writeNoException();
          reply.writeLong(duration);
          return true;

        case POSITION:
          data.enforceInterface(DESCRIPTOR);
          long position = this.getPosition();
          reply.writeNoException();
          reply.writeLong(position);
          return true;
          
        case ITEM_DURATION:
          data.enforceInterface(DESCRIPTOR);
          // The long argument is handed on as an id, not a queue position.
          long durationItem = this.getItemDuration(data.readLong());
          reply.writeNoException();
          reply.writeLong(durationItem);
          return true;
          
        case SEEK:
          data.enforceInterface(DESCRIPTOR);
          this.seekTo(data.readLong());
          reply.writeNoException();
          return true;

        case BUFFER_POSITION:
          data.enforceInterface(DESCRIPTOR);
          long buffer = this.getBufferedPosition();
          reply.writeNoException();
          reply.writeLong(buffer);
          return true;

        case TRACKINFO:
          data.enforceInterface(DESCRIPTOR);
          TrackInfo currentTrack = this.getCurrentTrack();
          reply.writeNoException();
          // The leading 1 or 0 tells the Proxy whether TrackInfo fields follow, so a null result
          // comes back as null and is not read as an object.
          if (currentTrack != null) {
            reply.writeInt(1);
            // Flag 1 is the value of Parcelable.PARCELABLE_WRITE_RETURN_VALUE, the flag for
            // objects written as a return value.
            currentTrack.writeToParcel(reply, 1);
          } else {
            reply.writeInt(0);
          }
          return true;

        case GET_TRACK_INFO:
          data.enforceInterface(DESCRIPTOR);
          // Reads the int index, then replies with the same null marker as TRACKINFO.
          TrackInfo trackByIndex = this.getTrackInfo(data.readInt());
          reply.writeNoException();
          if (trackByIndex != null) {
            reply.writeInt(1);
            trackByIndex.writeToParcel(reply, 1);
          } else {
            reply.writeInt(0);
          }
          return true;

        case ALBUMID:
          data.enforceInterface(DESCRIPTOR);
          long albumId = this.getAlbumId();
          reply.writeNoException();
          reply.writeLong(albumId);
          return true;

        case ARTISTID:
          data.enforceInterface(DESCRIPTOR);
          long artistId = this.getArtistId();
          reply.writeNoException();
          reply.writeLong(artistId);
          return true;

        case PLAYLISTID:
          data.enforceInterface(DESCRIPTOR);
          long playlistId = this.getPlaylistId();
          reply.writeNoException();
          reply.writeLong(playlistId);
          return true;

        case SONGID:
          data.enforceInterface(DESCRIPTOR);
          long songId = this.getSongId();
          reply.writeNoException();
          reply.writeLong(songId);
          return true;

        case TITLE:
          data.enforceInterface(DESCRIPTOR);
          String title = this.getTitle();
          reply.writeNoException();
          reply.writeString(title);
          return true;

        case ARTIST:
          data.enforceInterface(DESCRIPTOR);
          String artist = this.getArtist();
          reply.writeNoException();
          reply.writeString(artist);
          return true;

        case ALBUM:
          data.enforceInterface(DESCRIPTOR);
          String album = this.getAlbum();
          reply.writeNoException();
          reply.writeString(album);
          return true;

        case PATH:
          data.enforceInterface(DESCRIPTOR);
          String path = this.getPath();
          reply.writeNoException();
          reply.writeString(path);
          return true;

        case VOLUME:
          data.enforceInterface(DESCRIPTOR);
          int volume = this.getVolume();
          reply.writeNoException();
          reply.writeInt(volume);
          return true;

        case NEXTINDEX:
          data.enforceInterface(DESCRIPTOR);
          // indexStart is read before offset, matching the Proxy.
          int nextIndex = this.getNextIndex(data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(nextIndex);
          return true;

        case INDEX_OF_ID:
          data.enforceInterface(DESCRIPTOR);
          int queueIndex = this.indexOfId(data.readLong());
          reply.writeNoException();
          reply.writeInt(queueIndex);
          return true;

        case ISINQUEUE:
          data.enforceInterface(DESCRIPTOR);
          // The long id is read before the int CALLER_ID, the order in which the Proxy wrote them.
          boolean inQueue = this.isInQueue(data.readLong(), data.readInt());
          reply.writeNoException();
          reply.writeInt(inQueue ? 1 : 0);
          return true;

        case AUDIOSESSIONID:
            data.enforceInterface(DESCRIPTOR);
            int audioSession = this.getAudioSessionId();
            reply.writeNoException();
            reply.writeInt(audioSession);
            return true;   
        
        case GETSHUFFLE:
            data.enforceInterface(DESCRIPTOR);
            int shuffleMode = this.getShuffleMode();
            reply.writeNoException();
            reply.writeInt(shuffleMode);
            return true;   

        case GETREPEAT:
            data.enforceInterface(DESCRIPTOR);
            int repeatMode = this.getRepeatMode();
            reply.writeNoException();
            reply.writeInt(repeatMode);
            return true;   
            
        case SETCROSSFADE:
            data.enforceInterface(DESCRIPTOR);
            // Nonzero means true, matching the 1 or 0 the Proxy writes.
            this.setCrossfade(data.readInt() != 0);
            reply.writeNoException();
            return true;
            
        // Dispatches to skipToNext; PREVTOPLAY below goes to skipToPrevious.
        case NEXTTOPLAY:
            data.enforceInterface(DESCRIPTOR);
            this.skipToNext();
            reply.writeNoException();
            return true;

        case PREVTOPLAY:
            data.enforceInterface(DESCRIPTOR);
            this.skipToPrevious();
            reply.writeNoException();
            return true;   

        case REMOVEBYID:
            data.enforceInterface(DESCRIPTOR);
            this.removeById(data.readLong());
            reply.writeNoException();
            return true;

        case TOGGLESHUFFLE:
            data.enforceInterface(DESCRIPTOR);
            this.toggleShuffle();
            reply.writeNoException();
            return true;   

        case TOGGLEREPEAT:
            data.enforceInterface(DESCRIPTOR);
            this.toggleRepeat();
            reply.writeNoException();
            return true;   

        case SETSPEED:
            data.enforceInterface(DESCRIPTOR);
            // Read with readFloat to match the Proxy's writeFloat.
            this.setSpeed(data.readFloat());
            reply.writeNoException();
            return true;   

      }
      // Codes without a case here, such as Binder's own system transactions, go to the default
      // Binder handling, which returns false for codes it does not recognise.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation, used when the service lives in another process. Each method
     * takes two parcels from the pool, writes the token and the arguments, and makes a blocking
     * transact call with flags 0. It then rethrows any remote exception with readException, reads
     * the result, and recycles both parcels in finally so they go back to the pool even when the
     * call throws.
     */
    private static class Proxy implements IBoBoService {

      /**
       * The binder every call is sent through, set once by the constructor.
       */
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote binder, not the Proxy, so the connection itself can be handed on or
        // compared.
        return this.remote;
      }

      @Override
      public void loadPlaylist(String playlist) throws RemoteException {
        // Pooled parcels must be recycled exactly once, which the finally block does on both the
        // normal and the exception path.
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // The token goes first because the Stub's enforceInterface reads it from the head of the
          // parcel.
          obtain.writeInterfaceToken(DESCRIPTOR);
          obtain.writeString(playlist);
          // Flags 0 makes this a two-way call: the thread waits until the service's onTransact has
          // returned and the reply is filled in.
          this.remote.transact(LOAD_PLAYLIST, obtain, reply, 0);
          // Rethrows on the client any exception the service side wrote into the reply; a void
          // call reads nothing after it.
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void insertQueue(long[] ids, int position, long sourceid,
          int sourceType) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // This order defines the layout the Stub reads back: insertQueue(new long[]{7, 8}, 0,
          // 42, 3) puts length 2, then 7 and 8, then 0, 42 and 3 into the parcel.
          obtain.writeLongArray(ids);
          obtain.writeInt(position);
          obtain.writeLong(sourceid);
          obtain.writeInt(sourceType);
          remote.transact(INSERTQUEUE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void play() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(PLAY, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void pause() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(PAUSE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void stop() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(STOP, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void setShuffle(boolean shuffle) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // The boolean travels as an int because the Stub reads it with readInt.
          obtain.writeInt((shuffle ? 1 : 0));
          this.remote.transact(SHUFFLE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }
      
      @Override
      public void seekToStart() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(SEEK_START, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }

      }

      @Override
      public void replaceQueue(long[] ids, int position, long sourceid,
          int sourceType) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // Same layout as insertQueue; only the transaction code differs.
          obtain.writeLongArray(ids);
          obtain.writeInt(position);
          obtain.writeLong(sourceid);
          obtain.writeInt(sourceType);
          this.remote.transact(REPLACEQUEUE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }

      }

      @Override
      public void setRepeatMode(int repeatMode) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          obtain.writeInt(repeatMode);
          this.remote.transact(REPEATMODE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void removeFromQueue(int position) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          obtain.writeInt(position);
          this.remote.transact(REMOVE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }
 
      @Override
      public void playAt(int position) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          obtain.writeInt(position);
          this.remote.transact(PLAY_AT, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void swapItems(int source, int target) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // source goes first and target second, the order in which the Stub reads them.
          obtain.writeInt(source);
          obtain.writeInt(target);
          this.remote.transact(SWAP, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void clearQueue() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // clearQueue is sent under the OPEN_QUEUE code.
          this.remote.transact(OPEN_QUEUE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void shutdown() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(SHUTDOWN, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean isPlaying() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(ISPLAYING, obtain, reply, 0);
          reply.readException();
          // The result follows the exception header in the reply; any nonzero int reads as true.
          return (0 != reply.readInt());
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long[] getQueueIds() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(QUEUEID, obtain, reply, 0);
          reply.readException();
          // Gives null if the service sent a null array, because the length then reads as -1.
          return reply.createLongArray();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getItemId(int position) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          obtain.writeInt(position);
          this.remote.transact(ITEMID, obtain, reply, 0);
          reply.readException();
          // readLong runs before the finally block recycles the reply, so the value is taken out
          // while the parcel is still valid.
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int getQueueLength() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(QUEUE_LENGTH, obtain, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int getCurrentIndex() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(CURRENTINDEX, obtain, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int getTrackRating(int index) throws RemoteException {
          Parcel obtain = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            // The index is sent as an int, and the rating comes back as an int.
            obtain.writeInt(index);
            this.remote.transact(TRACKRATING, obtain, reply, 0);
            reply.readException();
            return reply.readInt();
          } finally {
            reply.recycle();
            obtain.recycle();
          }
      }


      @Override
      public int getPlaybackState() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // getPlaybackState goes out under the ISTREAMING code.
          this.remote.transact(ISTREAMING, obtain, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int[] getEqualizerBands() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // getEqualizerBands goes out under SHOWEQUALIZER; createIntArray gives null when the
          // service sent null.
          this.remote.transact(SHOWEQUALIZER, obtain, reply, 0);
          reply.readException();
          return reply.createIntArray();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getDuration() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(DURATION, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getPosition() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(POSITION, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getItemDuration(long id) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // The id is sent as a long, whereas getItemId sends an int position.
          obtain.writeLong(id);
          this.remote.transact(ITEM_DURATION, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void seekTo(long position) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // The position is sent as a long, and the Stub reads it back with readLong.
          obtain.writeLong(position);
          this.remote.transact(SEEK, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getBufferedPosition() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(BUFFER_POSITION, obtain, reply, 0);
          reply.readException();
          return reply.readLong();

        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public TrackInfo getCurrentTrack() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRACKINFO, obtain, reply, 0);
          reply.readException();
          // A leading 0 means the service returned null; otherwise TrackInfo.CREATOR rebuilds the
          // object from the fields that follow.
          return 0 != reply.readInt() ? TrackInfo.CREATOR
              .createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          obtain.recycle();
        }

      }
      
      @Override
      public TrackInfo getTrackInfo(int index) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // The index precedes nothing else in the request, and the reply uses the same
          // null-marker layout as getCurrentTrack.
          obtain.writeInt(index);
          this.remote.transact(GET_TRACK_INFO, obtain, reply, 0);
          reply.readException();
          return 0 != reply.readInt() ? TrackInfo.CREATOR
              .createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getAlbumId() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(ALBUMID, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getArtistId() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(ARTISTID, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getPlaylistId() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(PLAYLISTID, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public long getSongId() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(SONGID, obtain, reply, 0);
          reply.readException();
          return reply.readLong();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public String getTitle() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TITLE, obtain, reply, 0);
          reply.readException();
          // readString yields null when the service wrote a null string.
          return reply.readString();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public String getArtist() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(ARTIST, obtain, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public String getAlbum() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(ALBUM, obtain, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public String getPath() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(PATH, obtain, reply, 0);
          reply.readException();
          return reply.readString();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int getVolume() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(VOLUME, obtain, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int getNextIndex(int indexStart, int offset)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // indexStart is written before offset, matching the Stub's read order.
          obtain.writeInt(indexStart);
          obtain.writeInt(offset);
          this.remote.transact(NEXTINDEX, obtain, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int indexOfId(long id) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          obtain.writeLong(id);
          this.remote.transact(INDEX_OF_ID, obtain, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public boolean isInQueue(long id, int CALLER_ID) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // id is written before CALLER_ID, matching the Stub's read order.
          obtain.writeLong(id);
          obtain.writeInt(CALLER_ID);
          this.remote.transact(ISINQUEUE, obtain, reply, 0);
          reply.readException();
          return 0 != reply.readInt();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public int getAudioSessionId() throws RemoteException {
          Parcel obtain = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            this.remote.transact(AUDIOSESSIONID, obtain, reply, 0);
            reply.readException();
            // The session id comes back as a plain int after the exception header.
            return reply.readInt();
          } finally {
            reply.recycle();
            obtain.recycle();
          }
      }
      
      @Override
      public int getShuffleMode() throws RemoteException {
          Parcel obtain = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            this.remote.transact(GETSHUFFLE, obtain, reply, 0);
            reply.readException();
            return reply.readInt();
          } finally {
            reply.recycle();
            obtain.recycle();
          }
      }
      
      @Override
      public int getRepeatMode() throws RemoteException {
          Parcel obtain = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            obtain.writeInterfaceToken(DESCRIPTOR);
            this.remote.transact(GETREPEAT, obtain, reply, 0);
            reply.readException();
            return reply.readInt();
          } finally {
            reply.recycle();
            obtain.recycle();
          }
      }
      
      @Override
      public void setCrossfade(boolean crossfadeMode) throws RemoteException {
          Parcel obtain = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            obtain.writeInterfaceToken(DESCRIPTOR);
	        // Encoded as 1 or 0, like setShuffle.
	        obtain.writeInt((crossfadeMode ? 1 : 0));
	        this.remote.transact(SETCROSSFADE, obtain, reply, 0);
	        reply.readException();
          } finally {
            reply.recycle();
            obtain.recycle();
          }
      }

      @Override
      public void skipToNext() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // skipToNext travels under NEXTTOPLAY.
          this.remote.transact(NEXTTOPLAY, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void skipToPrevious() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // skipToPrevious travels under PREVTOPLAY.
          this.remote.transact(PREVTOPLAY, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }

      }

      @Override
      public void removeById(long id) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          // The id goes as a long, unlike removeFromQueue, which sends an int position.
          obtain.writeLong(id);
          this.remote.transact(REMOVEBYID, obtain, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void toggleShuffle() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TOGGLESHUFFLE, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void toggleRepeat() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TOGGLEREPEAT, obtain, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }

      @Override
      public void setSpeed(float speed) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(DESCRIPTOR);
	      // Written with writeFloat to match the Stub's readFloat.
	      obtain.writeFloat(speed);
	      this.remote.transact(SETSPEED, obtain, reply, 0);
	      reply.readException();
        } finally {
          reply.recycle();
          obtain.recycle();
        }
      }
    }
  }
}
