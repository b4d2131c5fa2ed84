/*
 * Holds a socket with its reader and writer, along with TLS settings (protocol, host verification,
 * client authentication, trust-all, cipher suites) and a text encoding that defaults to
 * ISO-8859-1; the setters shown only store their values.
 */
package com.dorlafen.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Holds a socket and its connection settings.
 * 
 *
 */
public class SocketConnection {
    protected Socket socket = null;
    protected BufferedReader reader;
    protected BufferedWriter writer;

    protected String protocol = "TLS";

    
    private boolean sslEnabled = true;
    
    private boolean hostVerify = true;
    private boolean secure;
    private boolean needClientAuth;
    private boolean trustAll;
    private String[] cipherSuites;
    private String[] tlsVersions;
    
    
    private String encoding = "ISO-8859-1";
	
    public InetAddress getInetAddress() {
    	// socket starts as null, so this throws a NullPointerException until a socket has been
    	// assigned.
    	return socket.getInetAddress();
    }
    
    public void setHostVerify(boolean hostVerify) {
    	this.hostVerify = hostVerify;
    } 
    
    public void setNeedClientAuth(boolean needClientAuth) {
    	this.needClientAuth = needClientAuth;
    }
    
    public void setTrustAll(boolean trustAll) {
    	this.trustAll = trustAll;
    }
    
    public void setCipherSuites(String[] cipherSuites) throws CloneNotSupportedException {
    	// A copy is stored, so later changes to the caller's array do not reach it; a null
    	// argument throws a NullPointerException.
    	this.cipherSuites = cipherSuites.clone();
    }
    
	public boolean isSecure() {
		return secure;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public void setEncoding(String enc) {
		encoding = enc;		
	}
	
	public String getEncoding() {
		return encoding;		
	}
}
