/*
 * Adapts a CommandThread to Runnable, so starting its Java thread runs the command thread's entry
 * loop.
 */
package com.velnenor.androidapp.cameraaddon.arfun;

class CommandThreadRunnable implements Runnable {
	CommandThreadRunnable(final WiFiDirectSocket.CommandThread commandThread) {
		super();
		this.commandThread = commandThread;
	}

	@Override
	public void run() {
		this.commandThread.entry();
	}

	private final WiFiDirectSocket.CommandThread commandThread;
}
