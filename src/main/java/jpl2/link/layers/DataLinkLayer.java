/*
 * Runs a framed, acknowledged link protocol over the physical layer's byte streams. connect()
 * handshakes with the peer, then starts a receive thread and a transmit thread; both share this
 * instance's streams, sequence counters and session layer. send() numbers payloads and queues them
 * on the transmit thread. That thread keeps a window of up to eight unacknowledged frames, or
 * sends one frame at a time when the peer answered with a SIBO request. The receive thread hands
 * each frame to processReceived, which acknowledges it, wakes the waiting sender and passes
 * in-order data upward. setPhysicalLayer and setSessionLayer must precede connect.
 */
package jpl2.link.layers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Random;
import java.util.Vector;

import jpl2.PsionLink;
import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.PsionLinkException;

public class DataLinkLayer extends Observable {
	// Constructor
	
	public DataLinkLayer() {
	}


	// Operations
	
	public void disconnect() throws IOException {
		// Both threads only clear their running flag; each notices it when its loop comes round
		// again, and connected stays true.
		if (transmitThread != null) {
			transmitThread.quit();
		}
		if (receiveThread != null) {
			receiveThread.quit();
		}
	}
	
	
	// Initialisation

	public void setPhysicalLayer(PhysicalLayer physicalLayer) {
		this.physicalLayer = physicalLayer;
		in = physicalLayer.getInputStream();
		out = physicalLayer.getOutputStream();
	}
	
	public void setSessionLayer(SessionLayer sessionLayer) {
		this.sessionLayer = sessionLayer;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public boolean isConnected() {
		return connected;
	}

	/**
	 * Fixed during connect: true selects sequence numbers modulo 8 and stop-and-wait sending
	 * instead of modulo 2048 and an eight-frame window.
	 */
	public boolean isSIBOConnection() {
		return SIBOConnection;
	}


	// Connection establishement & cancellation

	public void connect() throws IOException {
		if (connected) return;

		physicalLayer.enableReceiveTimeout(timeout);

		transmitThread = new TransmitThread();
		receiveThread = new ReceiveThread();

		boolean confirmed = false;
		// Four attempts. Each attempt whose read fails adds 200 to the receive timeout, so with
		// the default 1000 the waits are 1000, 1200, 1400 and 1600. An IOException uses up an
		// attempt without adding to the backoff.
		int retries = 4;
		int backoff = 0;
		boolean dataReceived = false;
		
		JPLToolkit.getToolkit();
		String statusString = Resources.translate("@res:title:connecting");
		
		while (!confirmed && retries > 0) {
			PsionLink.showStatus(statusString);
			if (PsionLink.DEBUG) System.out.println(Resources.translate("@res:debug:attempting_connection._retries", new Object[] {new Integer(retries)}));

			DataLinkPacket receivePacket = DataLinkPacket.newDataLinkPacket(SIBOConnection);
			sendConnectionRequest();

			try {
				if (!receivePacket.receive(in)) {
					retries--;
					backoff += 200;
					physicalLayer.enableReceiveTimeout(timeout + backoff);
					statusString += '.';
					if (PsionLink.DEBUG) System.out.println(Resources.translate("@res:debug:did_not_receive"));
					continue;
				}
			} catch (IOException e) {
				e.printStackTrace();
				retries--;
				continue;
			}
			dataReceived = true;

		    switch (receivePacket.type()) {
			case DataLinkPacket.CON_CON: {
				// The peer's random magic number arrives as four big-endian bytes, the layout
				// sendConnectionConfirmation writes.
				int peerMagicNumber = ((receivePacket.data[0] & 0xff) << 24) | ((receivePacket.data[1] & 0xff) << 16) | ((receivePacket.data[2] & 0xff) << 8) | (receivePacket.data[3] & 0xff);
				if (PsionLink.DEBUG) System.out.println(Resources.translate("@res:debug:connection_confirmation_") + peerMagicNumber);
				SIBOConnection = false;

				if (peerMagicNumber == magicNumber) {
					// you can connect to yourself, but you can't send and receive data!
					throw new PsionLinkException(PsionLinkException.CONNECTING_TO_SELF);
				}
				confirmed = true;
				break;
			}
			// A SIBO request confirms the link without a magic-number check and switches every
			// later packet to SIBO framing and numbering.
			case DataLinkPacket.SIBO_REQ: {
				SIBOConnection = true;
				confirmed = true;
				break;
			}
			// Other frames, such as the peer's own connection request, are handled normally and
			// use up no retry, so the loop runs until a confirmation or four failed reads.
			default: {
				processReceived(receivePacket);
			}
			}

			receivePacket.dispose();
		}

		if (PsionLink.DEBUG) System.out.println("confirmed=" + confirmed);
		if (!confirmed) {
			throw new PsionLinkException(PsionLinkException.NO_CONNECTION_CONFIRMATION);
		}

		// The transmit thread already exists but is not started, so this ACK is queued and goes
		// out first once it runs.
		sendAcknowledgement();

		lastReceivedSequence++;

		physicalLayer.disableReceiveTimeout();
		receiveThread.start();
		// A join with a limit returns after 100 ms while the thread keeps running, giving each
		// thread a short start-up delay; the receiver is started first, so ACKs for the first data
		// frames already have a reader.
		try {receiveThread.join(100); } catch (InterruptedException ie) {}
		transmitThread.start();
		try {transmitThread.join(100);} catch (InterruptedException ie) {}

		connected = true;
	}


	// Data frame transmission
	
	public void send(byte[] dataToSend, int offset, int length) throws IOException {
		// length above MAX_SIZE (300) makes the copy into the packet buffer throw.
		DataLinkPacket dataPacket = DataLinkPacket.newDataLinkPacket(SIBOConnection);
		System.arraycopy(dataToSend, offset, dataPacket.data, 0, length);
	
		// Numbering and queueing share one lock, so if two callers get 6 and 7, frame 6 is queued
		// first.
		synchronized (this) {
			currentSequence = incrSequence(currentSequence);

			dataPacket.setDataLength(length);
			dataPacket.setControl(DataLinkPacket.DATA);
			dataPacket.setSequence(currentSequence);
			// Eight allows the first transmission plus seven resends before packet.send refuses,
			// matching the eight attempts of both transmit modes.
			dataPacket.setRetries(8);

			transmitThread.sendPacket(dataPacket);
		}
	}

	
	// Data frame acknowledgement
	
	private void processReceived(DataLinkPacket receivePacket) throws IOException {
		if (PsionLink.DEBUG) System.out.println("processReceived: " + receivePacket);
		// Called from the handshake loop and the receive thread. A CON_REQ is answered with this
		// side's confirmation, and an ACK goes to the transmit thread. DATA counts only after
		// connect completes and only with the next number: with last 5, frame 6 is acknowledged
		// and delivered, while a repeated 5 or a jump to 7 only re-sends ACK 5.
		switch (receivePacket.type()) {
			case DataLinkPacket.CON_REQ: {
				sendConnectionConfirmation();
				break;
			}
			case DataLinkPacket.ACK:
				transmitThread.setAcknowledged(receivePacket.getSequence());
				break;
			case DataLinkPacket.DATA:
				if (connected) {
					int nextSequence = incrSequence(lastReceivedSequence);

					if (nextSequence == receivePacket.getSequence()) {
						lastReceivedSequence = nextSequence;

						// The session layer gets the packet's own buffer, which the receive thread
						// reuses for the next frame, so anything kept past this call must be
						// copied.
						sendAcknowledgement();						
						sessionLayer.dataReceived(receivePacket.data, receivePacket.getDataLength());
					} else {
						sendAcknowledgement();
					}
				}
				break;
		}
	}


	// Sending our own control packets
	
	private synchronized void sendConnectionRequest() throws IOException {
		if (PsionLink.DEBUG) System.out.println("sendConnectionRequest");
		// Control 2 with sequence 1 is what type() reads as CON_REQ; one retry permits exactly one
		// transmission, written straight to the stream.
		DataLinkPacket packet = DataLinkPacket.newDataLinkPacket(SIBOConnection);

		packet.setControl(2);
		packet.setSequence(1);
		packet.setDataLength(0);
		packet.setRetries(1);

		packet.send(out, DataLinkPacket.CON_REQ);
		packet.dispose();
	}
	
	private synchronized void sendConnectionConfirmation() throws IOException {
		DataLinkPacket packet = DataLinkPacket.newDataLinkPacket(SIBOConnection);
		packet.setDataLength(4);
		// Big-endian, as connect reassembles it: 0x12345678 gives 12, 34, 56, 78.
		packet.data[0] = (byte) ((0xFF000000 & magicNumber) >> 24);
		packet.data[1] = (byte) ((0x00FF0000 & magicNumber) >> 16);
		packet.data[2] = (byte) ((0x0000FF00 & magicNumber) >> 8);
		packet.data[3] = (byte) ((0x000000FF & magicNumber) >> 0);

		if (PsionLink.DEBUG) System.out.println("sendConnectionConfirmation " + Integer.toHexString(magicNumber));

		packet.setControl(2);
		packet.setSequence(4);

		packet.setRetries(1);
		packet.send(out, DataLinkPacket.CON_CON);
		packet.dispose();
	}


	private synchronized void sendAcknowledgement() throws IOException {
		DataLinkPacket packet = DataLinkPacket.newDataLinkPacket(SIBOConnection);

		// setRetries reads the type and accepts only 1 for an ACK, so control must be set first.
		packet.setControl(0);
		packet.setSequence(lastReceivedSequence);
		packet.setDataLength(0);
		packet.setRetries(1);

		if (transmitThread != null) {
			transmitThread.sendPacket(packet);
		} else {
			packet.send(out, DataLinkPacket.ACK);
		}
	}

	
	// Support methods
	
	private int incrSequence(int sequenceNumber) {
		// 2047 wraps to 0 outside SIBO; 7 wraps to 0 in SIBO.
		sequenceNumber++;
		if (!SIBOConnection) {
			return sequenceNumber % 2048;
		} else {
			return sequenceNumber % 8;
		}
	}


	// Error notification
	
	private void setReceiveError(int numErrors) {
		setChanged();
		notifyObservers(new Integer(numErrors));
	}


	// Attributes
	
	private InputStream in = null;
	private OutputStream out = null;

	private boolean connected = false;
	private int lastReceivedSequence = 0;
	private int currentSequence = 0;
	/**
	 * Compared with the peer's confirmation to detect a link connected to itself.
	 */
	private int magicNumber = new Random().nextInt();

	private TransmitThread transmitThread = null;
	private ReceiveThread receiveThread = null;

	private SessionLayer sessionLayer = null;
	private PhysicalLayer physicalLayer = null;

	private int timeout = 1000;
	private boolean SIBOConnection = false;
	

	// TransmitThread

	public class TransmitThread extends Thread {
		public TransmitThread() {
		}

		public void sendPacket(DataLinkPacket packetToSend) {
			synchronized (pendingPackets) {
				pendingPackets.addElement(packetToSend);
				pendingPackets.notifyAll();
			}
		}

		public void quit() {
			running = false;
		}

		/**
		 * Waits up to timeout for a matching ACK. If the ACK came before the wait, the full
		 * timeout passes but the result is still true. A later ACK for another number overwrites
		 * the one checked.
		 */
		public synchronized boolean wasAcknowledged(int sequenceNumber) {
			try {
				waitingFor = sequenceNumber;
				wait(timeout);
			} catch (Exception e) {}

			if (sequenceNumber == lastAcknowledged) {
				return true;
			} else {
				return false;
			}
		}

		public synchronized int wasAcknowledged(DataLinkPacket[] packets, int waitFor) {
			try {
				waitingFor = waitFor;
				wait(timeout);
			} catch (Exception e) {}

			for (int i=0;i<packets.length;i++) {
				DataLinkPacket packet = packets[i];
				if (packet != null && packet.getSequence() == lastAcknowledged) {
					return i;
				}
			}
			return -1;
		}


		public synchronized void setAcknowledged(int sequenceNumber) {
			lastAcknowledged = sequenceNumber;
			if (waitingFor == lastAcknowledged) {
				notifyAll();
			}
		}

		/**
		 * Resends the window up to its first empty slot, waits for the ACK of the last frame sent,
		 * then drops the acknowledged prefix. With slots holding 10 to 14 and ACK 12, index 2 is
		 * found, slots 0 to 2 are cleared, and 13 and 14 move to slots 0 and 1. Each call spends
		 * one retry of every frame sent.
		 */
		public synchronized void send(DataLinkPacket[] packets) throws IOException {
			int sequenceNumber = 0;
			int i = 0;
			int retries = 1;

			while (i < packets.length) {
				DataLinkPacket packet = packets[i];
				if (packet == null)
					break;
				packet.send(out);
				sequenceNumber = packet.getSequence();
				
				i++;
				retries++;
			}
			
			int ack = wasAcknowledged(packets, sequenceNumber);
			if (ack != -1) {
				for (int j = 0; j <= ack; j++) {
					packets[j] = null;
				}
				// shift the unacknowledged packets to the front of the window
				int dest = 0;
				for (int j = ack + 1; j < packets.length; j++, dest++) {
					packets[dest] = packets[j];
					packets[j] = null;
				}
			}
		}


		public boolean allGone(DataLinkPacket[] packets) {
			boolean gone = true;

			for (int i=0;i<packets.length;i++) {
				if (packets[i] != null) {
					return false;
				}
			}

			return gone;
		}
		
		private synchronized void sendPendingAcks() throws IOException {
			// Queued ACKs are written at once; i steps back because removal shifts the next
			// element into slot i.
			for (int i = 0; i < pendingPackets.size(); i++) {
				DataLinkPacket packet = (DataLinkPacket)pendingPackets.elementAt(i);
				if (packet.type() == DataLinkPacket.ACK) {
					pendingPackets.removeElementAt(i);
					packet.send(out);
					i--;
				}
			}
		}

		
		/**
		 * Takes up to eight queued packets per batch, writing non-DATA ones immediately. A new
		 * batch starts only after the whole window is acknowledged.
		 */
		public void runMultiWindowed() throws IOException {
			DataLinkPacket[] sending = new DataLinkPacket[8];
			int sendNumber = 0;
			
			while (running) {
				while (!pendingPackets.isEmpty()) {
					sendNumber = 0;
					while ((!pendingPackets.isEmpty()) && sendNumber < sending.length) {
						DataLinkPacket packet = (DataLinkPacket)pendingPackets.elementAt(0);
						pendingPackets.removeElementAt(0);
						if (packet.type() == DataLinkPacket.DATA) {
							sending[sendNumber++] = packet;
						} else {
							packet.send(out);
						}
					}
					if (sendNumber > 0) {
						// From the fifth unsuccessful round on (runs below 4), queued ACKs are
						// flushed each round, so the peer keeps getting acknowledgements during
						// retransmission.
						int runs = 8;
						do {
							send(sending);
							runs--;
							if (runs < 4) {
								sendPendingAcks();
							}
						} while ((!allGone(sending)) && (runs > 0));

						if (!allGone(sending))  {
							if (PsionLink.DEBUG) System.out.println("lastAcknowledged=" + lastAcknowledged);
							throw new PsionLinkException(PsionLinkException.NO_ACKNOWLEDGEMENT);
						}
					}
				}
		
				try {
					synchronized(pendingPackets) {
						if (pendingPackets.isEmpty()) {
							pendingPackets.wait(500);
						}
					}
				} catch (Exception e) {}
			}
		}

		/**
		 * Stop-and-wait: each DATA packet is sent and awaited up to eight times before the next is
		 * taken; a packet still unacknowledged throws.
		 */
		public void runSingleWindowed() throws IOException {
			while (!pendingPackets.isEmpty()) {
				DataLinkPacket packet = (DataLinkPacket)pendingPackets.elementAt(0);
				pendingPackets.removeElementAt(0);
				
				if (packet.type() == DataLinkPacket.DATA) {
					int retries = 8;
					boolean acknowledged = false;
					while ((!acknowledged) && (retries > 0) && running) {
						synchronized(this) {
							packet.send(out);
						
							if (!wasAcknowledged(packet.getSequence())) {
								retries--;
								if (PsionLink.DEBUG) System.out.println("retrying");
							} else {
								acknowledged = true;
							}
						}
					}

					if (!acknowledged) {
						throw new IOException(Resources.translate("@res:exception:failed_to_get_acknowledgment"));
					}
				} else {
					packet.send(out);
				}
			}

			try {
				synchronized(pendingPackets) {
					if (pendingPackets.isEmpty()) {
						pendingPackets.wait(500);
					}
				}
			} catch (Exception e) {}
		}
		
		public void run() {
			if (PsionLink.DEBUG) System.out.println("TransmitThread.run()");

			try {
				// Chosen once; connect fixed SIBOConnection before starting this thread.
				if (!SIBOConnection) {
					if (PsionLink.DEBUG) System.out.println("runMultiWindowed"); 
					runMultiWindowed();
				} else {
					if (PsionLink.DEBUG) System.out.println("runSingleWindowed"); 
					while (running) runSingleWindowed();
				}
			} catch (Exception e) {
				PsionLink.handleException(e, true);
				return;
			}
		}

		private Vector pendingPackets = new Vector();
		private int lastAcknowledged = 0;
		private volatile boolean running = true;
		private int waitingFor = -1;
	}



	// ReceiveThread

	public class ReceiveThread extends Thread {
		public ReceiveThread() {
		}

		public void quit() {
			running = false;
		}

		/**
		 * One packet object serves every frame; reads block because connect disabled the receive
		 * timeout.
		 */
		public void run() {
			DataLinkPacket receivePacket = DataLinkPacket.newDataLinkPacket(SIBOConnection);
			boolean validReceive;
			int numErrors = 0;
			int consecutiveValidReceives = 0;
			
			try {
				while (running) {
					validReceive = receivePacket.receive(in);
	
					if (validReceive) {
						consecutiveValidReceives++;
						processReceived(receivePacket);
						// The error count resets only on the eleventh consecutive good frame or
						// later, and observers are then told 0.
						if (consecutiveValidReceives > 10 && numErrors != 0) {
							numErrors = 0;
							setReceiveError(numErrors);
						}
					} else {
						consecutiveValidReceives = 0;
						numErrors++;
						setReceiveError(numErrors);
						// More than 500 bad frames without such a reset end reception through the
						// exception handler.
						if (numErrors > 500) {
							throw new IOException(Resources.translate("@res:exception:Too_many_receive_errors"));
						}
					}
				}
			} catch (Exception e) {
				PsionLink.handleException(e, true);
				return;
			}
		}

		private volatile boolean running = true;
	}
}
