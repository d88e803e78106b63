#!/usr/bin/env python3
"""Stand-in for the IP and geolocation services the app calls: ipinfo.io, freegeoip.net,
ip2country.sourceforge.net and api.externalip.net. One small HTTP server answers each in its
own format from the table ipservice.csv; the external address it reports is the caller's own.
It takes plain and proxy (absolute URL) requests, so stubs/hosts and http_proxy can point the
host names at it. Usage: ipservice.py PORT"""
import csv, ipaddress, json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

TABLE = {row['ip']: row for row in csv.DictReader(open(os.path.join(os.path.dirname(__file__), 'ipservice.csv')))}
EMPTY = dict.fromkeys(['city', 'region', 'region_code', 'country_code', 'country_name', 'latitude', 'longitude', 'org'], '')


def ipinfo(ip):
    # as ipinfo.io does, a private address gets no location fields at all
    if ipaddress.ip_address(ip).is_private:
        return {'ip': ip, 'bogon': True}
    row = TABLE.get(ip, EMPTY)
    loc = row['latitude'] + ',' + row['longitude'] if row['latitude'] else ''
    return {'ip': ip, 'city': row['city'], 'region': row['region'], 'country': row['country_code'],
            'loc': loc, 'org': row['org']}


def freegeoip(ip):
    row = TABLE.get(ip, EMPTY)
    return {'ip': ip, 'country_code': row['country_code'], 'country_name': row['country_name'],
            'region_code': row['region_code'], 'region_name': row['region'], 'city': row['city'],
            'latitude': float(row['latitude'] or 0), 'longitude': float(row['longitude'] or 0)}


def valid(ip):
    try:
        ipaddress.ip_address(ip)
        return True
    except ValueError:
        return False


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get('Host', '')).split(':')[0]
        path = url.path
        caller = self.client_address[0]
        # as the services do, an address that is no IP address gets a plain 404 page
        if host == 'ipinfo.io' and valid(path.strip('/') or caller):
            body = json.dumps(ipinfo(path.strip('/') or caller), indent=2)
        elif host == 'freegeoip.net' and path.startswith('/json/') and valid(path[len('/json/'):] or caller):
            body = json.dumps(freegeoip(path[len('/json/'):] or caller))
        elif host == 'ip2country.sourceforge.net' and path == '/ip2c.php':
            row = TABLE.get(caller, EMPTY)
            body = json.dumps({'ip': caller, 'country_code': row['country_code'], 'country_name': row['country_name']})
        elif host == 'api.externalip.net' and path == '/ip':
            body = caller
        else:
            self.send_error(404)
            return
        data = body.encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain' if host == 'api.externalip.net' else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
