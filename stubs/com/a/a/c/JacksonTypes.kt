// Adapter: stands for Jackson databind's JsonNode and ObjectMapper under their shaded names.
package com.a.a.c

typealias fN = com.fasterxml.jackson.databind.JsonNode
typealias JsonNode = com.fasterxml.jackson.databind.JsonNode
typealias dv = com.fasterxml.jackson.databind.ObjectMapper
