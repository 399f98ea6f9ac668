// Stand-in for the taxi dispatch server, not the real one: it joins each driver to the room named in
// "connected", pushes an api_service payload POSTed to /emit, and serves POST /api/accept-free-service.
const http = require('http');
const { Server } = require('socket.io');

// free service id -> { drivers: Set of driver ids it was offered to, takenBy }
const offers = new Map();

const server = http.createServer((req, res) => {
    let body = '';
    req.on('data', chunk => { body += chunk; });
    req.on('end', () => {
        const reply = (code, json) => {
            res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
            res.end(JSON.stringify(json));
        };
        let json;
        try {
            json = JSON.parse(body || '{}');
        } catch (e) {
            return reply(400, { result: 0, msg: 'invalid JSON' });
        }

        if (req.method === 'POST' && req.url === '/emit') {
            const room = json.room ?? json.target_driver_id;
            if (json.action === 'new_free_service' && json.target_driver_id != null) {
                const id = String(json.data?.service_id ?? json.data?.id);
                const offer = offers.get(id) || { drivers: new Set(), takenBy: null };
                offer.drivers.add(String(json.target_driver_id));
                offers.set(id, offer);
            }
            (room == null ? io : io.to(String(room))).emit('api_service', json);
            console.log(`emitted ${json.action} to ${room == null ? 'all' : 'room ' + room}`);
            return reply(200, { result: 1 });
        }

        if (req.method === 'POST' && req.url === '/api/accept-free-service') {
            if (!/^Bearer \S+$/.test(req.headers.authorization || '')) {
                return reply(401, { result: 0, msg: 'توکن نامعتبر است' });
            }
            const offer = offers.get(String(json.service_id));
            if (!offer) {
                return reply(404, { result: 0, msg: 'سرویس یافت نشد' });
            }
            if (offer.takenBy) {
                return reply(409, { result: 0, msg: 'این سرویس توسط راننده دیگری پذیرفته شد' });
            }
            offer.takenBy = String(json.uid);
            for (const driver of offer.drivers) {
                if (driver !== offer.takenBy) {
                    io.to(driver).emit('api_service', {
                        action: 'free_service_status_changed',
                        target_driver_id: driver,
                        data: { service_id: json.service_id }
                    });
                }
            }
            console.log(`free service ${json.service_id} accepted by ${offer.takenBy}`);
            return reply(200, { result: 1, msg: 'سرویس به شما واگذار شد' });
        }

        reply(404, { result: 0, msg: 'not found' });
    });
});

const io = new Server(server);

io.on('connection', socket => {
    socket.on('connected', data => {
        if (data && data.room != null) {
            socket.join(String(data.room));
            console.log(`joined room ${data.room}`);
            socket.on('disconnect', () => console.log(`left room ${data.room}`));
        }
    });
});

const port = Number(process.env.PORT || 8787);
server.listen(port, '127.0.0.1', () => console.log(`listening on ${port}`));
