// Stand-in for Duel's game server (the PHP scripts at baseUrl, /duel/m/NAME.php): a plain
// server on the JDK's com.sun.net.httpserver, state in memory, answering the eleven scripts
// as Duel.run() reads them. Phones reach it through the JVM's proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Start: java -cp target/duel.jar DuelServer PORT
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DuelServer implements HttpHandler
{
	// One game: its owner (gtyp 1), the players waiting for it and the battle with the chosen joiner (gtyp 2)
	static class Game
	{
		int owner;
		int chosen;
		int turn = 2;
		int loser;
		boolean open = true;
		List<Integer> waiting = new ArrayList<Integer>();
		Set<Integer> refused  = new HashSet<Integer>();

		// indexed by gtyp: ship cells "R,C", the cells hit, the shots not yet reported to that side
		List<Set<String>> ships = new ArrayList<Set<String>>();
		List<Set<String>> hits  = new ArrayList<Set<String>>();
		StringBuffer[] shots    = {null,new StringBuffer(),new StringBuffer()};

		Game()
		{
			for(int i=0;i<3;i++)
			{
				ships.add(new HashSet<String>());
				hits.add(new HashSet<String>());
			}
		}
	}

	Map<String,String> passwords = new HashMap<String,String>();
	Map<Integer,String> names    = new HashMap<Integer,String>();
	Map<Integer,Game> games      = new LinkedHashMap<Integer,Game>();
	int lastSession = 0;
	int lastGame    = 0;

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
		server.createContext("/duel/m/",new DuelServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("DuelServer on 127.0.0.1:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int b;
		while((b = in.read()) != -1)
		{
			body.write(b);
		}
		Map<String,String> params = new HashMap<String,String>();
		for(String pair : new String(body.toByteArray(),"UTF-8").split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
				params.put(pair.substring(0,eq),pair.substring(eq+1));
		}
		String path   = exchange.getRequestURI().getPath();
		String script = path.substring(path.lastIndexOf('/')+1).replace(".php","");

		byte[] answer = answer(script,params).getBytes("UTF-8");
		exchange.sendResponseHeaders(200,answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	String answer(String script, Map<String,String> p)
	{
		int id   = number(p.get("id"));
		int pid  = number(p.get("pid"));
		int side = number(p.get("gtyp"));
		Game g   = games.get(number(p.get("gid")));

		if(script.equals("login"))
		{
			String password = p.containsKey("p") ? p.get("p") : "";
			String name = p.get("l");
			if(number(p.get("ver")) < 12)
				return "9";
			if(name == null || name.length() == 0)
				return "0";
			if(!passwords.containsKey(name))
				passwords.put(name,password);
			if(!passwords.get(name).equals(password))
				return "0";
			names.put(++lastSession,name);
			return "1 " + lastSession + "\n";
		}
		if(script.equals("makegame"))
		{
			if(!names.containsKey(id))
				return "0";
			g = new Game();
			g.owner = id;
			g.ships.set(1,cells(p.get("pole")));
			games.put(++lastGame,g);
			return "1" + lastGame;
		}
		if(script.equals("listgames"))
		{
			StringBuffer list = new StringBuffer();
			for(Map.Entry<Integer,Game> e : games.entrySet())
			{
				String owner = names.get(e.getValue().owner);
				if(e.getValue().open && !owner.equals(names.get(id)))
					list.append(e.getKey() + "," + owner + ",");
			}
			return list.toString();
		}
		if(script.equals("accpl"))
		{
			for(Game o : games.values())
			{
				if(o.owner == id && o.open && o.waiting.contains(pid) && !o.refused.contains(pid))
				{
					o.chosen = pid;
					o.open   = false;
					return "1";
				}
			}
			return "0";
		}
		if(g == null)
			return "0";

		if(script.equals("waitgame"))
		{
			if(!g.open)
				return "0";
			for(Game o : games.values())
				o.waiting.remove((Integer)id);
			g.waiting.add(id);
			g.refused.remove(id);
			return "1";
		}
		if(script.equals("showpl"))
		{
			StringBuffer list = new StringBuffer(" ");
			for(int w : g.waiting)
			{
				if(!g.refused.contains(w))
					list.append(w + "," + names.get(w) + ",");
			}
			return list.toString();
		}
		if(script.equals("canclusr"))
		{
			g.refused.add(pid);
			return "1";
		}
		if(script.equals("wstatus"))
		{
			if(g.chosen == id)
				return "1";
			if(g.refused.contains(id))
				return "2";
			return g.chosen != 0 ? "3" : "0";
		}
		if(script.equals("joingame"))
		{
			if(g.chosen != id)
				return "0";
			g.ships.set(2,cells(p.get("pole")));
			return "1";
		}
		if(script.equals("shoot"))
		{
			// the shot lands on the other side's board
			int target   = 3 - side;
			String cell  = p.get("tx") + "," + p.get("ty");
			Set<String> fleet = g.ships.get(target);
			Set<String> hit   = g.hits.get(target);
			g.shots[target].append("x" + cell + "x");
			if(!fleet.contains(cell))
			{
				g.turn = target;
				return "0";
			}
			hit.add(cell);
			if(!hit.containsAll(ship(fleet,cell)))
				return "1";
			if(!hit.containsAll(fleet))
				return "3";
			g.loser = target;
			return "2";
		}
		if(script.equals("gaming"))
		{
			String state = g.loser == side ? "2" : (g.turn == side ? "1" : "0");
			String shots = g.shots[side].toString();
			g.shots[side].setLength(0);
			return state + shots;
		}
		return "0";
	}

	// pole: "x" then "xR,Cx" for each ship cell
	static Set<String> cells(String pole)
	{
		Set<String> cells = new HashSet<String>();
		for(String c : pole.split("x"))
		{
			if(c.length() > 0)
				cells.add(c);
		}
		return cells;
	}

	// The ship at cell: the fleet's cells joined to it side by side
	static Set<String> ship(Set<String> fleet, String cell)
	{
		Set<String> ship = new HashSet<String>();
		Deque<String> todo = new ArrayDeque<String>();
		todo.push(cell);
		while(!todo.isEmpty())
		{
			String c = todo.pop();
			if(fleet.contains(c) && ship.add(c))
			{
				int r = c.charAt(0) - '0';
				int k = c.charAt(2) - '0';
				todo.push((r-1) + "," + k);
				todo.push((r+1) + "," + k);
				todo.push(r + "," + (k-1));
				todo.push(r + "," + (k+1));
			}
		}
		return ship;
	}

	static int number(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}catch(Exception notNumber)
		{
			return 0;
		}
	}
}
