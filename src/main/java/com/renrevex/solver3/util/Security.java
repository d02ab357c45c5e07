/*
 * Checks whether a purchase's signed JSON data is genuine, either locally by verifying an
 * SHA1withRSA signature against an RSA public key, or remotely by asking a purchase server over
 * TLS. verifyPurchase chooses the route; the remote route hands the request to a worker thread
 * that calls sendAndReceive, which in turn opens the socket on another thread so the connect can
 * be cut off after a timeout. The static socket field s is shared between sendAndReceive and that
 * connecting thread.
 */
package com.renrevex.solver3.util;

import android.text.TextUtils;

import com.renrevex.solver3.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Security-related methods for verifying purchases, either locally with a
 * public key or remotely on the purchase server.
 */
public class Security {
    public static final String REMOTE_VERIFICATION = "remote";

	public static final String HOST="purchases.host.example";
	public static final int    PURCHASE_PORT=5211;
	/**
	 * Milliseconds, passed to Thread.join to bound how long the TLS connect and handshake may
	 * take.
	 */
	public static final int SOCKET_TIMEOUT = 5000;
    
    /**
     * Verifies that the data was signed with the given signature. The data is
     * in JSON format and signed with a private key.
     * @param base64PublicKey the base64-encoded public key to use for verifying,
     *        or {@link #REMOTE_VERIFICATION} to verify on the purchase server.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true if the purchase is verified
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        boolean verified =false;
    	// Any null or empty argument means not verified, so no key parsing or network call
    	// happens.
    	if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            verified=false;
        } else if( base64PublicKey.equals(REMOTE_VERIFICATION) ) {
			verified=verifyPurchaseRemotely(signedData,signature,MainActivity.theToken);        	
        } else {
	        // An undecodable or malformed key makes generatePublicKey throw
	        // IllegalArgumentException, which propagates out of this method rather than returning
	        // false.
	        PublicKey key = generatePublicKey(base64PublicKey);
	        verified = verify(key, signedData, signature);
        }

        return verified;
    }

    static public boolean verifyPurchaseRemotely(String signedData, String signature, String token) {
        boolean verified=false;
    	
        byte b1[]=signedData.getBytes();
        byte b2[]=signature.getBytes();
        
        // Without a token nothing is sent and the result is false.
        if( ! TextUtils.isEmpty(token) ) {
        	byte b3[]=token.getBytes();
        	byte b4[]=Locale.getDefault().toString().getBytes();
        	// The server receives four byte arrays in this order: signed data, signature, token,
        	// then the default locale string.
        	byte[][] theByteArrays=new byte[][] {b1,b2,b3,b4};
        	Security.NetworkThread nt=new Security.NetworkThread();
        	
        	nt.byteArrays=theByteArrays;
			nt.start();
			
			try {
				// Blocks the caller until the worker finishes; if sendAndReceive threw or returned
				// null, nt.answer stays null and the result is false.
				nt.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String[] answer=nt.answer;
			if( answer != null && answer.length>0 ) {
				// Only a first element exactly equal to "OK" counts as verified; any other reply
				// is a rejection.
				if( answer[0].equals("OK") ) {
	            	verified=true;
	            } else {
	            	verified=false;
	            }
	        } else {
	        	verified=false;
	        }
        }
        return verified;
	}
	
    static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
    
    static public class NetworkThread extends Thread {
    	public byte [][] byteArrays;
    	public String[]  answer;
    	
    	public void run() {
    		try {
				answer=sendAndReceive(byteArrays);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    static Socket s; 
    static class SocketThread extends Thread {
    	public void run() {
			try {
				Socket socket=SSLSocketFactory.getDefault().createSocket(HOST,PURCHASE_PORT);
				// SSLSocketFactory sockets do not check the certificate's host name themselves, so
				// the default HTTPS hostname verifier is applied to the session; on a mismatch the
				// socket is closed and s stays null.
				if( HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST,((SSLSocket) socket).getSession()) ) {
					s=socket;
				} else {
					socket.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}        		
    	}
    	
    }
    
    // one request at a time, as they share the socket s
    public static synchronized String[] sendAndReceive(byte[][] byteArrays) {
    	String[] ret=null;
    	// Clears any socket left from an earlier call, so a null s after the join reliably means
    	// this connect failed or timed out.
    	s=null;
		try {
			// Connect on a separate thread so the connection attempt can time out
			SocketThread st=new SocketThread();
			st.start();
			try {
				st.join(SOCKET_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Reached when the connect threw, the host name check failed, or the five-second join
			// expired first.
			if( s == null  ) {
				st.interrupt();
				return ret;				
			} 

			//Send:
			OutputStream os = s.getOutputStream();       
		    ObjectOutputStream oos = new ObjectOutputStream(os);
		    oos.writeObject(byteArrays);
		    InputStream is = s.getInputStream();    
		    ObjectInputStream ois = new ObjectInputStream(is) {
		    	@Override
		    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    		String name = desc.getName();
		    		// Only String and String[] may be deserialized from the reply; any other class
		    		// raises InvalidClassException, an IOException, so the catch below leaves ret
		    		// null.
		    		if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName())) {
		    			throw new InvalidClassException(name, "Unexpected class in purchase server response");
		    		}
		    		return super.resolveClass(desc);
		    	}
		    };
		    ret=(String[]) ois.readObject();
		    oos.close();
		    ois.close();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Runs after both success and an I/O failure, so the socket is closed on every path
			// that got past the null check.
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
    private static final String TAG = "IABUtil/Security";

	/**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     * 
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Base64DecoderException and InvalidKeySpecException are both reported as
            // IllegalArgumentException, so callers see one exception type for a bad key.
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
    	boolean ret=false;

    	try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            // A signature that is not valid Base64, or any algorithm, key or signature failure
            // caught below, leaves ret false instead of throwing.
            if (sig.verify(Base64.decode(signature))) {
                ret=true;
            } 
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (Base64DecoderException e) {
        }        
        return ret;
    }
    
}
