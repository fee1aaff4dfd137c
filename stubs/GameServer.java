// A plain stand-in for the game's server, which cannot be had here. It keeps everything in memory and answers
// the MIDlet's requests (NetRequest's encoding) over HTTP on loopback: accounts and their profile keys, renaming
// and shifting accounts, high scores, pairing two phones for online play and passing their duel's throws.
// Run: java stubs/GameServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    record Field(String label, String value, int maxLength) {}

    static class Account {
        String name, password = "";
        final String key = Long.toHexString(random.nextLong());
        int wins;
    }

    static class Game {
        final Account[] seats;
        final int seed = random.nextInt();
        final List<int[]> moves = new ArrayList<>();
        boolean over;

        Game(Account first, Account second) { seats = new Account[] {first, second}; }
    }

    static final Random random = new Random();
    static final List<Account> accounts = new ArrayList<>();
    static final Map<Integer, Account> sessions = new HashMap<>();
    static final Map<Account, Game> games = new HashMap<>(), news = new HashMap<>();
    static Account waiting;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                int type = in.readByte();
                @SuppressWarnings("unchecked")
                Map<Integer, Object> request = (Map<Integer, Object>) read(in);
                answer(type, request, new DataOutputStream(bytes));
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        System.out.println("Game server stand-in on " + server.getAddress());
    }

    static void answer(int type, Map<Integer, Object> request, DataOutputStream out) throws IOException {
        Map<Integer, Object> answer = new HashMap<>();
        Object session = request.get(0);
        Account me = sessions.get(session);
        if (me == null) {
            for (Account a : accounts) {
                if (request.get(1) instanceof byte[] key && a.key.equals(new String(key))) {
                    me = a;
                }
            }
            if (me == null) {
                me = new Account();
                me.name = "Player " + (accounts.size() + 1);
                accounts.add(me);
            }
            session = random.nextInt() | 1;
            sessions.put((Integer) session, me);
            answer.put(0, session);
            answer.put(20, me.key.getBytes());
        }
        int subType = 1;
        switch (type) {
            case 1 -> {
                List<Object> lines = new ArrayList<>();
                accounts.stream().sorted((a, b) -> b.wins - a.wins).forEach(a -> lines.add(new Field(a.name, a.wins + " wins", 0)));
                answer.put(22, lines);
            }
            case 2 -> answer.put(24, me.name + ", " + me.wins + " wins");
            case 3 -> {
                String name = (String) request.get(2), password = (String) request.get(3);
                Account other = accounts.stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
                if (request.get(1).equals(0)) {
                    if (name.trim().isEmpty() || other != null && other != me) {
                        refuse(out, name.trim().isEmpty() ? "The name is empty." : "The name is taken.");
                        return;
                    }
                    me.name = name;
                    me.password = password;
                } else if (other == null || !other.password.equals(password)) {
                    refuse(out, "Wrong name or password.");
                    return;
                } else {
                    sessions.put((Integer) session, other);
                    answer.put(20, other.key.getBytes());
                }
            }
            case 4 -> {
                Game game = news.remove(me);
                if (Integer.valueOf(1).equals(request.get(20))) {
                    subType = waiting == me ? 3 : 4;
                    waiting = waiting == me ? null : waiting;
                } else if (game == null && (waiting == null || waiting == me)) {
                    waiting = me;
                    subType = 2;
                    answer.put(21, 2);
                } else {
                    if (game == null) {
                        game = new Game(waiting, me);
                        news.put(waiting, game);
                        games.put(waiting, game);
                        games.put(me, game);
                        waiting = null;
                    }
                    int seat = game.seats[0] == me ? 0 : 1;
                    answer.put(21, List.of(game.seats[0].name, game.seats[1].name));
                    answer.put(22, List.of(me.wins, game.seats[1 - seat].wins));
                    answer.put(23, seat);
                    answer.put(24, game.seed);
                }
            }
            case 5 -> {
                Game game = games.get(me);
                if (game == null) {
                    refuse(out, "No game.");
                    return;
                }
                int turn = (Integer) request.get(30);
                if (request.containsKey(31) && turn == game.moves.size() && game.seats[turn & 1] == me) {
                    game.moves.add(new int[] {(Integer) request.get(31), (Integer) request.get(32)});
                }
                if (request.get(33) instanceof Integer seat && !game.over) {
                    game.over = true;
                    game.seats[seat].wins++;
                }
                answer.put(30, turn);
                if (turn < game.moves.size()) {
                    answer.put(31, game.moves.get(turn)[0]);
                    answer.put(32, game.moves.get(turn)[1]);
                } else {
                    subType = 2;
                }
            }
            default -> {
                refuse(out, "Unknown request " + type + ".");
                return;
            }
        }
        out.writeInt(subType);
        write(out, answer);
    }

    static void refuse(DataOutputStream out, String reason) throws IOException {
        out.writeInt(-1);
        out.writeUTF(reason);
    }

    static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer i) {
            out.writeByte('I');
            out.writeInt(i);
        } else if (value instanceof String s) {
            out.writeByte('S');
            out.writeUTF(s);
        } else if (value instanceof byte[] b) {
            out.writeByte('B');
            out.writeShort(b.length);
            out.write(b);
        } else if (value instanceof Field f) {
            out.writeByte('F');
            out.writeUTF(f.label);
            out.writeUTF(f.value);
            out.writeInt(f.maxLength);
        } else if (value instanceof List<?> list) {
            out.writeByte('V');
            out.writeShort(list.size());
            for (Object element : list) {
                write(out, element);
            }
        } else {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte('H');
            out.writeShort(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.writeByte((Integer) e.getKey());
                write(out, e.getValue());
            }
        }
    }

    static Object read(DataInputStream in) throws IOException {
        int kind = in.readByte();
        switch (kind) {
            case 'I': return in.readInt();
            case 'S': return in.readUTF();
            case 'B': return in.readNBytes(in.readShort());
            case 'F': return new Field(in.readUTF(), in.readUTF(), in.readInt());
        }
        int size = in.readShort();
        if (kind == 'V') {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; ++i) {
                list.add(read(in));
            }
            return list;
        }
        Map<Integer, Object> map = new HashMap<>();
        for (int i = 0; i < size; ++i) {
            map.put((int) in.readByte(), read(in));
        }
        return map;
    }
}
