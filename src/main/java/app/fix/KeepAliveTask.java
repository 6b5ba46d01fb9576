package app.fix;

import com.melsanex.common.Scheduler;

/** Sends a keep alive message every 5 seconds while the connection is open */
class KeepAliveTask implements Runnable{
	final SocketConnection owner;
	KeepAliveTask(SocketConnection owner){
		this.owner = owner;
	}

	public void run(){
		if (owner.socket == null || owner.closed)
			return;
		try{
			owner.send("9|");
			Scheduler.schedule(this, 5000);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
