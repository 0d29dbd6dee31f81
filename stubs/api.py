#!/usr/bin/env python3
"""STAND-IN for the shop's packing API (a Spree server), serving the endpoints that taldelio.ApiConnection calls.

usage: api.py [port [data.json]]   listens on 127.0.0.1 (port 0: any free one) and prints its address.
Every answer is computed from the data file (users, packing lines with stations, rides, deliveries, customers,
boxes, products) and the request; changes are kept in memory while it runs. Errors come back in "errors",
for boxes as a LabelsBundle key."""
import copy
import json
import os
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, unquote, urlparse

DATA = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'api_data.json')))
TOKENS = {}
ITEM_DEFAULTS = {'packed_at': None, 'last_packing_station_id': None, 'is_packing': True, 'is_per_piece': False,
                 'has_enter_price_option': False, 'has_enter_quantity_option': False, 'discount': 0, 'category': 'single',
                 'packing_warn_offset_quantity': 30, 'packing_limit_offset_quantity': 100,
                 'per_piece_warn_offset_quantity': 20, 'per_piece_limit_offset_quantity': 50,
                 'notices': [], 'preferences': [], 'adjustments': [], 'quantity': 0, 'full_quantity': 0}


class ApiError(Exception):
    pass


def find(entries, value, key='id'):
    for entry in entries:
        if entry[key] == str(value):
            return entry
    raise ApiError('error_not_found')


def product(sku):
    return find(DATA['products'], sku, 'sku')


def new_id():
    DATA['next_id'] += 1
    return str(DATA['next_id'])


def item_of(item_id):
    for delivery in DATA['deliveries']:
        for item in delivery['line_items']:
            if item['id'] == str(item_id):
                return delivery, item
    raise ApiError('error_not_found')


def ride_of(delivery):
    return next(ride for ride in DATA['rides'] if delivery['id'] in ride['delivery_ids'])


def demand_of(prod, full_quantity=0):
    return {'id': prod['sku'], 'sku': prod['sku'], 'name': prod['name'], 'unit': prod['unit'],
            'offer_price': prod['offer_price'], 'offer_value': prod['offer_value'],
            'is_balancing': prod['is_balancing'], 'full_quantity': full_quantity}


def item_json(item, line):
    """A line item as the client reads it: the product's data, the order's quantities, what packing recorded."""
    prod = product(item['sku'])
    out = dict(ITEM_DEFAULTS, name=prod['name'], unit=prod['unit'], is_balancing=prod['is_balancing'],
               is_per_piece=prod.get('is_per_piece', False), offer_price=prod['offer_price'],
               offer_calculation_quantity_in_kilo=prod['offer_value'], variant_id=prod['sku'])
    out.update(item)
    out.setdefault('ordered_price', prod['offer_price'])
    out.setdefault('ordered_full_quantity', round(out['ordered_quantity'] * prod['offer_value'], 3))
    out['total'] = round(out['ordered_price'] * (out['quantity'] if out['packed_at'] else out['ordered_quantity'])
                         * (100 - out['discount']) / 100, 2)
    out['packing_station_ids'] = [s['id'] for s in line['packing_stations'] if prod['section'] in s['sections']] if line else []
    if 'parent' in item:
        out['parent'] = dict(DATA['parents'][item['parent']], id=item['parent'])
    return out


def delivery_json(delivery, station_id):
    """A delivery with the items that this station sees: its own, or all of them at a control station."""
    ride = ride_of(delivery)
    line = find(DATA['packing_lines'], ride['packing_line_id']) if ride.get('packing_line_id') else None
    control = line and any(s['id'] == str(station_id) and s['is_control'] for s in line['packing_stations'])
    items = [item_json(item, line) for item in sorted(delivery['line_items'], key=lambda i: i['packing_position'])]
    items = [item for item in items if control or str(station_id) in item['packing_station_ids']]
    order = {'id': delivery['order_id'], 'line_items': items,
             'ordered_total': round(sum(round(i['ordered_price'] * i['ordered_quantity'], 2) for i in items), 2),
             'total': round(sum(i['total'] for i in items), 2)}
    return {'id': delivery['id'], 'has_returning_box': delivery['has_returning_box'], 'order': order,
            'customer': find(DATA['customers'], delivery['customer_id']),
            'boxes': [find(DATA['boxes'], box_id) for box_id in delivery['box_ids']]}


def ride_json(ride, station_id=None):
    out = {key: ride.get(key) for key in ('id', 'name', 'state', 'delivery_date')}
    if station_id is not None:
        out['deliveries'] = [delivery_json(find(DATA['deliveries'], d), station_id) for d in ride['delivery_ids']]
    return out


def line_json(line):
    return dict(line, rides=[ride_json(r) for r in DATA['rides'] if r.get('packing_line_id') == line['id']])


def demand(line, station_id, ride_id):
    rides = [find(DATA['rides'], ride_id)] if ride_id else [r for r in DATA['rides'] if r.get('packing_line_id') == line['id']]
    sums = {}
    for ride in rides:
        for delivery in ride['delivery_ids']:
            for item in delivery_json(find(DATA['deliveries'], delivery), station_id)['order']['line_items']:
                if (station_id in item['packing_station_ids'] and item['packed_at'] is None and item['is_packing']
                        and item['last_packing_station_id'] != station_id):
                    entry = sums.setdefault(item['sku'], demand_of(product(item['sku'])))
                    entry['full_quantity'] = round(entry['full_quantity'] + item['ordered_full_quantity'], 3)
    return sorted(sums.values(), key=lambda d: d['name'])


def pack(item, body, station_id):
    """Records a weighing: the weight, the quantity and price it makes, the station; or a skip, or a removal."""
    item['discount'] = int(body.get('discount', 0))
    if body.get('skip_item'):
        item['last_packing_station_id'] = station_id
        return
    if str(body['sku']) != item['sku']:
        old, new = item_json(item, None), product(body['sku'])
        item['replaced_component'] = demand_of(product(item['sku']), old['ordered_full_quantity'])
        quantity = old['total'] / new['offer_price']
        item.update(sku=new['sku'], ordered_price=new['offer_price'],
                    ordered_quantity=quantity if new['unit'] in ('g', 'kg') else round(quantity))
        item.pop('ordered_full_quantity', None)
    full = item_json(item, None)
    weight = float(body['weight_in_gramms']) / 1000
    unit_weight = full['ordered_full_quantity'] / full['ordered_quantity'] if full['ordered_quantity'] else 1
    if body.get('remove_from_packing') or weight <= 0:
        quantity, weight = 0, 0
    elif full['is_balancing']:
        quantity = full['ordered_quantity'] if full['is_per_piece'] else weight / unit_weight
    elif full['has_enter_quantity_option']:
        quantity, weight = weight, weight * unit_weight
    else:
        quantity, weight = full['ordered_quantity'], full['ordered_full_quantity']
    item.update(quantity=round(quantity, 3), full_quantity=round(weight, 3), last_packing_station_id=station_id,
                packed_at=time.strftime('%Y-%m-%dT%H:%M:%S'), time_to_pack=body.get('time_to_pack'))


def split(delivery, item, body):
    """Leaves a part of the ordered quantity for later: a new item that is not packed now."""
    quantity = float(str(body['pack_later_quantity']).replace(',', '.'))
    if not 0 < quantity < item['ordered_quantity']:
        raise ApiError('error_split_quantity')
    unit_weight = item_json(item, None)['ordered_full_quantity'] / item['ordered_quantity']
    later = dict(copy.deepcopy(item), id=new_id(), ordered_quantity=quantity, is_packing=False)
    item['ordered_quantity'] = round(item['ordered_quantity'] - quantity, 3)
    for part in (item, later):
        if 'ordered_full_quantity' in part:
            part['ordered_full_quantity'] = round(part['ordered_quantity'] * unit_weight, 3)
    delivery['line_items'].append(later)


def box_json(box_ean, body, release):
    """Attaches a box to a delivery of the ride (delivery_id 0: the one it belongs to already), or releases it."""
    box = next((b for b in DATA['boxes'] if b['ean'] == box_ean), None)
    if box is None:
        raise ApiError('error_box_unknown')
    holder = next((d for d in DATA['deliveries'] if box['id'] in d['box_ids']), None)
    if release:
        if holder is None:
            raise ApiError('error_box_without_delivery')
        holder['box_ids'].remove(box['id'])
        return {'delivery': delivery_json(holder, body['packing_station_id']), 'box': find(DATA['boxes'], holder['box_ids'][-1])}
    if str(body['delivery_id']) == '0':
        delivery = holder
        if delivery is None:
            raise ApiError('error_box_without_delivery')
    else:
        delivery = find(DATA['deliveries'], body['delivery_id'])
        if holder not in (None, delivery):
            raise ApiError('error_box_in_other_delivery')
    if delivery['id'] not in find(DATA['rides'], body['ride_id'])['delivery_ids']:
        raise ApiError('error_box_in_other_ride')
    if box['id'] not in delivery['box_ids']:
        delivery['box_ids'].append(box['id'])
    return {'delivery': delivery_json(delivery, body['packing_station_id']), 'box': box}


def answer(method, path, query, body):
    parts = path.strip('/').split('/')[1:]
    if parts == ['users', 'login']:
        user = next((u for u in DATA['users'] if u['email'] == body.get('email') and u['password'] == body.get('password')), None)
        if user is None:
            raise ApiError('error_login')
        token = secrets.token_hex(16)
        TOKENS[token] = user
        return {'user': {'id': user['id'], 'spree_api_key': token}}
    if (query.get('token') or body.get('token')) not in TOKENS:
        raise ApiError('error_unauthorized')
    if method == 'GET' and parts == ['packing_lines']:
        return {'packing_lines': [line_json(line) for line in DATA['packing_lines']]}
    if method == 'GET' and parts == ['rides']:
        return {'rides': [ride_json(r) for r in DATA['rides'] if r['state'] == query.get('state') and not r.get('packing_line_id')]}
    if method == 'GET' and parts[0] == 'rides':
        return {'ride': ride_json(find(DATA['rides'], parts[1]), query['packing_station_id'])}
    if parts[0] == 'packing_lines' and parts[2] in ('attach_rides', 'detach_rides'):
        line = find(DATA['packing_lines'], parts[1])
        for ride_id in body['ride_ids']:
            find(DATA['rides'], ride_id).update(packing_line_id=line['id'] if parts[2] == 'attach_rides' else None,
                                          state='packing' if parts[2] == 'attach_rides' else 'waiting_for_packing')
        return {'packing_line': line_json(line)}
    if parts[0] == 'packing_lines':
        line = find(DATA['packing_lines'], parts[1])
        station = find(line['packing_stations'], parts[3])
        if parts[4] == 'demand':
            return {'demands': demand(line, station['id'], query.get('ride_id'))}
        if parts[4] == 'replacement':
            return {'demands': [demand_of(p) for p in DATA['products'] if p['section'] in station['sections']]}
        sku, name = query.get('q[with_variant_sku_cont]', ''), query.get('q[name_cont]', '').lower()
        return {'demands': [demand_of(p) for p in DATA['products'] if sku in p['sku'] and name in p['name'].lower()]}
    if parts[0] == 'boxes':
        return box_json(unquote(parts[1]), body, parts[-1] == 'release')
    station_id = str(body['packing_station_id'])
    if parts[1] == 'skip_multiple_items':
        ids = body['line_items_to_skip']
        if not ids:
            raise ApiError('error_no_items')
        for item_id in ids:
            delivery, item = item_of(item_id)
            item['last_packing_station_id'] = station_id
        return {'delivery': delivery_json(delivery, station_id)}
    delivery, item = item_of(parts[1])
    action = parts[2] if len(parts) > 2 else 'update'
    if action == 'update':
        pack(item, body, station_id)
    elif action == 'split':
        split(delivery, item, body)
    elif action == 'create_adjustment':
        item.setdefault('adjustments', []).append({'id': new_id(), 'label': body['adjustment_label']})
    elif action == 'remove_adjustment':
        item['adjustments'] = [a for a in item.get('adjustments', []) if a['id'] != str(body['adjustment_id'])]
    return {'delivery': delivery_json(delivery, station_id)}


class Handler(BaseHTTPRequestHandler):
    def handle_one(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        length = int(self.headers.get('Content-Length') or 0)
        body = json.loads(self.rfile.read(length) or b'{}') if length else {}
        try:
            result = answer(self.command, url.path, query, body)
        except ApiError as error:
            result = {'errors': str(error)}
        except (KeyError, IndexError, ValueError, TypeError, StopIteration) as error:
            result = {'errors': 'error_bad_request: %r' % error}
        data = json.dumps(result).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = handle_one

    def log_message(self, *args):
        pass


server = HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Handler)
print('http://127.0.0.1:%d' % server.server_address[1], flush=True)
server.serve_forever()
