/*
 * Stand-in of the Windows single sign-on front server (IIS with Windows authentication) for SSO=1: a
 * reverse proxy (npm http-proxy) that forwards every request, websockets included, to the program and
 * adds the response header `logon: DOMAIN\user` for the user it is started with, as the front server
 * does for the signed-in Windows user. It checks no Windows credentials.
 * Usage: node stubs/sso/sso-front.js 'CORP\ivanov' [port] [program URL]; defaults 8283, http://localhost:8080.
 */
const http = require('http');
const httpProxy = require('http-proxy');

const logon = process.argv[2];
const port = Number(process.argv[3] || 8283);
const target = process.argv[4] || 'http://localhost:8080';
if (!logon) {
  console.error('usage: node sso-front.js DOMAIN\\user [port] [program URL]');
  process.exit(2);
}

const proxy = httpProxy.createProxyServer({ target, ws: true });
proxy.on('proxyRes', (proxyRes) => { proxyRes.headers['logon'] = logon; });
proxy.on('error', (err, req, res) => {
  if (res && res.writeHead && !res.headersSent) {
    res.writeHead(502, { 'Content-Type': 'text/plain' });
    res.end('program not reached: ' + err.message);
  } else if (res && res.destroy) res.destroy();
});

const server = http.createServer((req, res) => proxy.web(req, res));
server.on('upgrade', (req, socket, head) => proxy.ws(req, socket, head));
server.listen(port, '127.0.0.1', () => console.log(`SSO front on http://localhost:${port} -> ${target}, logon ${logon}`));
